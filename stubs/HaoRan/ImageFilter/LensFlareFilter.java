// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Lens flare, a glow, a ring and two spots of light added along a line through the middle.
package HaoRan.ImageFilter;

public class LensFlareFilter extends PixelFilter {
	private static double bell(double d, double size) {
		return Math.exp(-(d / size) * (d / size));
	}

	protected int pixel(int x, int y, int c) {
		double diag = Math.hypot(w, h), sx = w * 0.25, sy = h * 0.25, d = Math.hypot(x - sx, y - sy);
		double light = 255 * bell(d, 0.12 * diag) + 60 * bell(d - 0.2 * diag, 0.015 * diag);
		for (double t : new double[] { 1.4, 1.8 })
			light += 70 * bell(Math.hypot(x - sx - t * (w / 2.0 - sx), y - sy - t * (h / 2.0 - sy)), 0.04 * diag);
		return rgb(c, r(c) + light, g(c) + light * 0.9, b(c) + light * 0.7);
	}
}
