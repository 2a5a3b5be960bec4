// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Reflection, the top half reflected darkening into the bottom half (true) or the left half into the right half
// (false).
package HaoRan.ImageFilter;

public class ReflectionFilter extends PixelFilter {
	private final boolean horizontal;

	public ReflectionFilter(boolean horizontal) {
		this.horizontal = horizontal;
	}

	protected int pixel(int x, int y, int c) {
		int p = horizontal ? y : x, n = horizontal ? h : w;
		if (p < n / 2)
			return c;
		int m = horizontal ? at(x, n - 1 - y) : at(n - 1 - x, y);
		return mix(m, 0xFF000000, 0.3 + 0.5 * (p - n / 2) / (double) n);
	}
}
