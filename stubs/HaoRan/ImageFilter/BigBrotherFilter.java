// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Mosaic black, the mosaic in shades of grey.
package HaoRan.ImageFilter;

public class BigBrotherFilter extends MistFilter {
	protected int pixel(int x, int y, int c) {
		int v = gray(super.pixel(x, y, c));
		return rgb(c, v, v, v);
	}
}
