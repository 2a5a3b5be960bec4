// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Sharp, each pixel pushed away from its four neighbours.
package HaoRan.ImageFilter;

public class SharpFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		int u = at(x, y - 1), d = at(x, y + 1), l = at(x - 1, y), r = at(x + 1, y);
		return rgb(c, 5 * r(c) - r(u) - r(d) - r(l) - r(r), 5 * g(c) - g(u) - g(d) - g(l) - g(r),
				5 * b(c) - b(u) - b(d) - b(l) - b(r));
	}
}
