// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Light, a bright spot shining on the middle of the image.
package HaoRan.ImageFilter;

public class LightFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		double f = Math.max(0, 1 - dist(x, y) / 0.6);
		return each(c, v -> (int) (v + 160 * f * f));
	}
}
