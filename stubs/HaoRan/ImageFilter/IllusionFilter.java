// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Illusion, the image blended with the given number of ghost copies shifted along the diagonal.
package HaoRan.ImageFilter;

public class IllusionFilter extends PixelFilter {
	private final int count;

	public IllusionFilter(int count) {
		this.count = count;
	}

	protected int pixel(int x, int y, int c) {
		int step = Math.max(1, Math.min(w, h) / 30);
		double r = 0, g = 0, b = 0;
		for (int k = 1; k <= count; k++) {
			int d = at(x + k * step, y + k * step);
			r += r(d);
			g += g(d);
			b += b(d);
		}
		return mix(c, rgb(c, r / count, g / count, b / count), 0.5);
	}
}
