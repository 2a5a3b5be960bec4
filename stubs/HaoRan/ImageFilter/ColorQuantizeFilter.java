// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Color quantize, each channel cut down to four levels.
package HaoRan.ImageFilter;

public class ColorQuantizeFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		return each(c, v -> (v + 42) / 85 * 85);
	}
}
