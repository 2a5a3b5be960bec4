// Stand-in for the haoran image filter library (not served by any registry).
// Rainbow, the image blended with a colour wheel running along the diagonal.
package haoran.image_filter;

public class RainBowFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		return mix(c, hue((double) (x + y) / (w + h)), 0.4);
	}
}
