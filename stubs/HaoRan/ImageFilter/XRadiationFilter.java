// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// X radiation, an inverted cold grey like an x-ray plate.
package HaoRan.ImageFilter;

public class XRadiationFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		int v = 255 - gray(c);
		return rgb(c, v * 0.85, v * 0.95, v);
	}
}
