// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Mosaic, each block of pixels filled with its mean colour.
package HaoRan.ImageFilter;

public class MistFilter extends PixelFilter {
	protected int[] means;
	protected int n;

	protected void prepare() {
		n = Math.max(2, Math.max(w, h) / 40);
		means = blockMeans(n);
	}

	protected int pixel(int x, int y, int c) {
		return means[(y / n) * ((w + n - 1) / n) + x / n];
	}
}
