// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Shift, each row moved sideways by a seeded random amount up to the given number of pixels.
package HaoRan.ImageFilter;

public class ShiftFilter extends PixelFilter {
	private final int amount;
	private int[] offsets;

	public ShiftFilter(int amount) {
		this.amount = amount;
	}

	protected void prepare() {
		offsets = new int[h];
		for (int y = 0; y < h; y++)
			offsets[y] = random.nextInt(2 * amount + 1) - amount;
	}

	protected int pixel(int x, int y, int c) {
		return at(x + offsets[y], y);
	}
}
