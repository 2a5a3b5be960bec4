// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Blind, slats of the given width in pixels (across rows if horizontal) each fading into the colour up to opacity
// percent.
package HaoRan.ImageFilter;

public class BlindFilter extends PixelFilter {
	private final boolean horizontal;
	private final int width, opacity, color;

	public BlindFilter(boolean horizontal, int width, int opacity, int color) {
		this.horizontal = horizontal;
		this.width = width;
		this.opacity = opacity;
		this.color = color;
	}

	protected int pixel(int x, int y, int c) {
		int p = (horizontal ? y : x) % width;
		return mix(c, 0xFF000000 | color, (double) p / width * opacity / 100);
	}
}
