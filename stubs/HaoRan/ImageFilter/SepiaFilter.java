// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Sepia, the usual brown-toned colour matrix.
package HaoRan.ImageFilter;

public class SepiaFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		int r = r(c), g = g(c), b = b(c);
		return rgb(c, 0.393 * r + 0.769 * g + 0.189 * b, 0.349 * r + 0.686 * g + 0.168 * b,
				0.272 * r + 0.534 * g + 0.131 * b);
	}
}
