// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Lines, the image cut into the given number of strips by dark lines (vertical lines if isHorizontal).
package HaoRan.ImageFilter;

public class BannerFilter extends PixelFilter {
	private final int count;
	private final boolean isHorizontal;

	public BannerFilter(int count, boolean isHorizontal) {
		this.count = count;
		this.isHorizontal = isHorizontal;
	}

	protected int pixel(int x, int y, int c) {
		int period = Math.max(2, (isHorizontal ? w : h) / count);
		return (isHorizontal ? x : y) % period < Math.max(1, period / 8) ? mix(c, 0xFF000000, 0.8) : c;
	}
}
