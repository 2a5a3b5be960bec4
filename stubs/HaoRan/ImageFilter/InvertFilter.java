// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Invert, each colour channel turned into its complement.
package HaoRan.ImageFilter;

public class InvertFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		return each(c, v -> 255 - v);
	}
}
