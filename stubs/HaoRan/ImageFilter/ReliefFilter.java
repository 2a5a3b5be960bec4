// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Relief, a grey emboss from the difference to the upper left neighbour.
package HaoRan.ImageFilter;

public class ReliefFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		int v = gray(c) - gray(at(x - 1, y - 1)) + 128;
		return rgb(c, v, v, v);
	}
}
