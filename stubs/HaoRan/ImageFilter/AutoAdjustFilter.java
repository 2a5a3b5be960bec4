// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Auto adjust, each channel stretched from its darkest to its brightest value.
package HaoRan.ImageFilter;

public class AutoAdjustFilter extends PixelFilter {
	private final int[] min = new int[3], max = new int[3];

	protected void prepare() {
		for (int i = 0; i < 3; i++) {
			min[i] = 255;
			max[i] = 0;
		}
		for (int c : src)
			for (int i = 0; i < 3; i++) {
				int v = (c >> (16 - 8 * i)) & 0xFF;
				min[i] = Math.min(min[i], v);
				max[i] = Math.max(max[i], v);
			}
	}

	private double stretch(int v, int i) {
		return max[i] > min[i] ? (v - min[i]) * 255.0 / (max[i] - min[i]) : v;
	}

	protected int pixel(int x, int y, int c) {
		return rgb(c, stretch(r(c), 0), stretch(g(c), 1), stretch(b(c), 2));
	}
}
