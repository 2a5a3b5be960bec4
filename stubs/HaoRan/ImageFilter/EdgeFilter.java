// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Edge, dark outlines on white where the colour changes.
package HaoRan.ImageFilter;

public class EdgeFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		int v = 255 - (int) Math.min(255, sobelGray(x, y));
		return rgb(c, v, v, v);
	}
}
