// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Comic, flat colours with black outlines.
package HaoRan.ImageFilter;

public class ComicFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		if (sobelGray(x, y) > 80)
			return c & 0xFF000000;
		return each(c, v -> v / 64 * 64 + 32);
	}
}
