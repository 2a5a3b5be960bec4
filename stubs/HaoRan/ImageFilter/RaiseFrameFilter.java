// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Raise frame, a border of the given width lit on the top and left and shaded on the bottom and right.
package HaoRan.ImageFilter;

public class RaiseFrameFilter extends PixelFilter {
	private final int size;

	public RaiseFrameFilter(int size) {
		this.size = size;
	}

	protected int pixel(int x, int y, int c) {
		int d = Math.min(Math.min(x, y), Math.min(w - 1 - x, h - 1 - y));
		if (d >= size)
			return c;
		return mix(c, d == x || d == y ? 0xFFFFFFFF : 0xFF000000, 0.6 - 0.4 * d / size);
	}
}
