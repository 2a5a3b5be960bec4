// Stand-in for the haoran image filter library (not served by any registry).
// Black and white, each pixel set to its luminance.
package haoran.image_filter;

public class BlackWhiteFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		int v = gray(c);
		return rgb(c, v, v, v);
	}
}
