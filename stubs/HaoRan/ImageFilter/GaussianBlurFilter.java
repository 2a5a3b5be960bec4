// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Gaussian blur.
package HaoRan.ImageFilter;

public class GaussianBlurFilter extends PixelFilter {
	private int[] out;

	protected void prepare() {
		out = blur(2);
	}

	protected int pixel(int x, int y, int c) {
		return out[y * w + x];
	}
}
