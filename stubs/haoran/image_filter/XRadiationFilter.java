// Stand-in for the haoran image filter library (not served by any registry).
// X radiation, an inverted cold grey like an x-ray plate.
package haoran.image_filter;

public class XRadiationFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		int v = 255 - gray(c);
		return rgb(c, v * 0.85, v * 0.95, v);
	}
}
