// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Mirror, the image flipped left to right (true) or top to bottom (false).
package HaoRan.ImageFilter;

public class MirrorFilter extends PixelFilter {
	private final boolean horizontal;

	public MirrorFilter(boolean horizontal) {
		this.horizontal = horizontal;
	}

	protected int pixel(int x, int y, int c) {
		return horizontal ? at(w - 1 - x, y) : at(x, h - 1 - y);
	}
}
