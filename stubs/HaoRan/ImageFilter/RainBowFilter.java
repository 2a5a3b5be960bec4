// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Rainbow, the image blended with a colour wheel running along the diagonal.
package HaoRan.ImageFilter;

public class RainBowFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		return mix(c, hue((double) (x + y) / (w + h)), 0.4);
	}
}
