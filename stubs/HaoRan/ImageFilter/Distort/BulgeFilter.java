// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Bulge, the middle circle swollen (amount > 0) or pinched (amount < 0), amount from -100 to 100.
package HaoRan.ImageFilter.Distort;

import HaoRan.ImageFilter.PixelFilter;

public class BulgeFilter extends PixelFilter {
	private final int amount;

	public BulgeFilter(int amount) {
		this.amount = amount;
	}

	protected int pixel(int x, int y, int c) {
		double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0, radius = Math.min(w, h) / 2.0;
		double d = Math.hypot(x - cx, y - cy) / radius;
		if (d >= 1 || d == 0)
			return c;
		double f = Math.pow(d, amount / 200.0);
		return sample(cx + (x - cx) * f, cy + (y - cy) * f);
	}
}
