// Stand-in for the haoran image filter library (not served by any registry).
// Bright contrast, brightness and contrast raised.
package haoran.image_filter;

public class BrightContrastFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		return each(c, v -> (int) ((v - 128) * 1.2 + 128 + 25));
	}
}
