// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Oil paint, each pixel takes the mean colour of the most common brightness around it.
package HaoRan.ImageFilter;

public class OilPaintFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		int[] count = new int[16], r = new int[16], g = new int[16], b = new int[16];
		int best = 0;
		for (int dy = -3; dy <= 3; dy++)
			for (int dx = -3; dx <= 3; dx++) {
				int d = at(x + dx, y + dy), l = gray(d) / 16;
				count[l]++;
				r[l] += r(d);
				g[l] += g(d);
				b[l] += b(d);
				if (count[l] > count[best])
					best = l;
			}
		return rgb(c, r[best] / count[best], g[best] / count[best], b[best] / count[best]);
	}
}
