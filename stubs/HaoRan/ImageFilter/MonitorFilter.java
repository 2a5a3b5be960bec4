// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Monitor, a greenish screen with dark scan lines.
package HaoRan.ImageFilter;

public class MonitorFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		double f = y % 2 == 1 ? 0.5 : 1;
		return rgb(c, r(c) * 0.9 * f, Math.min(255, g(c) * 1.1) * f, b(c) * 0.9 * f);
	}
}
