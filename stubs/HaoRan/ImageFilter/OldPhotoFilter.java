// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Old photo, faded sepia with grain and darker corners.
package HaoRan.ImageFilter;

public class OldPhotoFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		int v = gray(c), n = random.nextInt(41) - 20;
		double f = 1 - 0.5 * dist(x, y) * dist(x, y);
		return rgb(c, (v * 0.8 + 50 + n) * f, (v * 0.7 + 40 + n) * f, (v * 0.5 + 30 + n) * f);
	}
}
