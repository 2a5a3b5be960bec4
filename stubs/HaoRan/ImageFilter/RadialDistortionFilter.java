// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Radial distortion, a barrel lens: the middle enlarged, the corners kept in place.
package HaoRan.ImageFilter;

public class RadialDistortionFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0, d = dist(x, y), f = (1 + 0.3 * d * d) / 1.3;
		return sample(cx + (x - cx) * f, cy + (y - cy) * f);
	}
}
