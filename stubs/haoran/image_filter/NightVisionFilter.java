// Stand-in for the haoran image filter library (not served by any registry).
// Night vision, a brightened grainy green image.
package haoran.image_filter;

public class NightVisionFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		double v = gray(c) * 1.5 + random.nextInt(41) - 20;
		return rgb(c, v * 0.2, v, v * 0.2);
	}
}
