// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Vintage, warm faded colours with darker corners.
package HaoRan.ImageFilter;

public class VintageFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		double f = 1 - 0.6 * dist(x, y) * dist(x, y);
		return rgb(c, (r(c) * 0.8 + 50) * f, (g(c) * 0.75 + 35) * f, (b(c) * 0.6 + 25) * f);
	}
}
