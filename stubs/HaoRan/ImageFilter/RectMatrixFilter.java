// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Rect matrix, a grid of flat rectangles in their mean colours with black lines between them.
package HaoRan.ImageFilter;

public class RectMatrixFilter extends PixelFilter {
	private int[] means;
	private int n;

	protected void prepare() {
		n = Math.max(4, Math.max(w, h) / 24);
		means = blockMeans(n);
	}

	protected int pixel(int x, int y, int c) {
		if (x % n == 0 || y % n == 0)
			return c & 0xFF000000;
		return means[(y / n) * ((w + n - 1) / n) + x / n];
	}
}
