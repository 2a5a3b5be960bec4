// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Neon, the edges of each colour glowing on black.
package HaoRan.ImageFilter;

public class NeonFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		return rgb(c, 2 * sobel(x, y, 16), 2 * sobel(x, y, 8), 2 * sobel(x, y, 0));
	}
}
