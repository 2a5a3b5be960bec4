// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Bright contrast, brightness and contrast raised.
package HaoRan.ImageFilter;

public class BrightContrastFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		return each(c, v -> (int) ((v - 128) * 1.2 + 128 + 25));
	}
}
