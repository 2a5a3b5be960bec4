// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Black and white, each pixel set to its luminance.
package HaoRan.ImageFilter;

public class BlackWhiteFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		int v = gray(c);
		return rgb(c, v, v, v);
	}
}
