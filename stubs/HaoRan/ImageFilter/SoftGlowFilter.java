// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Soft glow, the image screened with a blur of itself, then brightened and contrasted.
package HaoRan.ImageFilter;

public class SoftGlowFilter extends PixelFilter {
	private final int sigma;
	private final float bright, contrast;
	private int[] glow;

	public SoftGlowFilter(int sigma, float bright, float contrast) {
		this.sigma = sigma;
		this.bright = bright;
		this.contrast = contrast;
	}

	protected void prepare() {
		glow = blur(sigma);
	}

	protected int pixel(int x, int y, int c) {
		int d = glow[y * w + x];
		int s = rgb(c, 255 - (255 - r(c)) * (255 - r(d)) / 255, 255 - (255 - g(c)) * (255 - g(d)) / 255,
				255 - (255 - b(c)) * (255 - b(d)) / 255);
		return each(mix(c, s, 0.5), v -> (int) ((v - 128) * (1 + contrast) + 128 + 255 * bright));
	}
}
