// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Feather, the image fading softly into white towards its border.
package HaoRan.ImageFilter;

public class FeatherFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		double t = Math.max(0, Math.min(1, (dist(x, y) - 0.5) / 0.4));
		return mix(c, 0xFFFFFFFF, t * t);
	}
}
