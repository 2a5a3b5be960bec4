// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Night vision, a brightened grainy green image.
package HaoRan.ImageFilter;

public class NightVisionFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		double v = gray(c) * 1.5 + random.nextInt(41) - 20;
		return rgb(c, v * 0.2, v, v * 0.2);
	}
}
