// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// The shared base of the stand-in filters, a per-pixel loop over the image's ARGB buffer with small colour and sampling
// helpers.
package HaoRan.ImageFilter;

import java.util.Random;
import java.util.function.IntUnaryOperator;

public abstract class PixelFilter implements IImageFilter {
	/** size and unchanged copy of the image being processed */
	protected int w, h;
	protected int[] src;
	/** reseeded for every image, so a filter gives the same output for the same input */
	protected Random random;

	public Image process(Image img) {
		w = img.width;
		h = img.height;
		src = img.pixels.clone();
		random = new Random(1);
		prepare();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.pixels[y * w + x] = pixel(x, y, src[y * w + x]);
		return img;
	}

	/** Runs once per image before the pixel loop. */
	protected void prepare() {
	}

	/** The output colour at (x, y); c is the source colour there. */
	protected abstract int pixel(int x, int y, int c);

	/** The source colour at (x, y), coordinates clamped into the image. */
	protected int at(int x, int y) {
		return src[Math.max(0, Math.min(h - 1, y)) * w + Math.max(0, Math.min(w - 1, x))];
	}

	protected int sample(double x, double y) {
		return at((int) Math.round(x), (int) Math.round(y));
	}

	/** Distance from the centre: 0 there, 1 at the corners (elliptic, so 0.71 at the middle of each side). */
	protected double dist(int x, int y) {
		double dx = (x - (w - 1) / 2.0) / Math.max(1, (w - 1) / 2.0), dy = (y - (h - 1) / 2.0) / Math.max(1, (h - 1) / 2.0);
		return Math.sqrt((dx * dx + dy * dy) / 2);
	}

	public static int r(int c) {
		return (c >> 16) & 0xFF;
	}

	public static int g(int c) {
		return (c >> 8) & 0xFF;
	}

	public static int b(int c) {
		return c & 0xFF;
	}

	public static int gray(int c) {
		return (r(c) * 299 + g(c) * 587 + b(c) * 114) / 1000;
	}

	public static int clamp(double v) {
		return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5);
	}

	/** A colour with c's alpha and the given channels, clamped to 0..255. */
	public static int rgb(int c, double r, double g, double b) {
		return (c & 0xFF000000) | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
	}

	/** f applied to each colour channel of c. */
	public static int each(int c, IntUnaryOperator f) {
		return rgb(c, f.applyAsInt(r(c)), f.applyAsInt(g(c)), f.applyAsInt(b(c)));
	}

	/** c moved towards d by t (0: c, 1: d), keeping c's alpha. */
	public static int mix(int c, int d, double t) {
		return rgb(c, r(c) + (r(d) - r(c)) * t, g(c) + (g(d) - g(c)) * t, b(c) + (b(d) - b(c)) * t);
	}

	public static int scale(int c, double f) {
		return rgb(c, r(c) * f, g(c) * f, b(c) * f);
	}

	/** A fully saturated colour of hue t (0..1 round the colour wheel). */
	public static int hue(double t) {
		double h6 = (t - Math.floor(t)) * 6, f = h6 - Math.floor(h6);
		double[][] rgb = { { 1, f, 0 }, { 1 - f, 1, 0 }, { 0, 1, f }, { 0, 1 - f, 1 }, { f, 0, 1 }, { 1, 0, 1 - f } };
		double[] v = rgb[(int) h6 % 6];
		return rgb(0xFF000000, v[0] * 255, v[1] * 255, v[2] * 255);
	}

	/** Sobel gradient size of one channel (shift 16: red, 8: green, 0: blue) at (x, y). */
	protected double sobel(int x, int y, int shift) {
		int[] v = new int[9];
		for (int i = 0; i < 9; i++)
			v[i] = (at(x + i % 3 - 1, y + i / 3 - 1) >> shift) & 0xFF;
		double gx = v[2] + 2 * v[5] + v[8] - v[0] - 2 * v[3] - v[6];
		double gy = v[6] + 2 * v[7] + v[8] - v[0] - 2 * v[1] - v[2];
		return Math.sqrt(gx * gx + gy * gy);
	}

	protected double sobelGray(int x, int y) {
		return (sobel(x, y, 16) + sobel(x, y, 8) + sobel(x, y, 0)) / 3;
	}

	/** A blur close to a Gaussian of the given sigma: three box blurs over rows and columns, edges clamped. */
	protected int[] blur(double sigma) {
		int rad = Math.max(1, (int) Math.round(Math.sqrt(sigma * sigma + 0.25) - 0.5));
		int[][] ch = new int[3][w * h];
		for (int i = 0; i < w * h; i++) {
			ch[0][i] = r(src[i]);
			ch[1][i] = g(src[i]);
			ch[2][i] = b(src[i]);
		}
		for (int[] a : ch)
			for (int k = 0; k < 3; k++) {
				box(a, w, h, 1, w, rad);
				box(a, h, w, w, 1, rad);
			}
		int[] out = new int[w * h];
		for (int i = 0; i < w * h; i++)
			out[i] = rgb(src[i], ch[0][i], ch[1][i], ch[2][i]);
		return out;
	}

	/** Box blur of count lines of len values each, step apart, the lines starting stride apart. */
	private static void box(int[] a, int len, int count, int step, int stride, int rad) {
		int[] line = new int[len];
		for (int l = 0; l < count; l++) {
			int base = l * stride, sum = 0;
			for (int i = 0; i < len; i++)
				line[i] = a[base + i * step];
			for (int i = -rad; i <= rad; i++)
				sum += line[Math.max(0, Math.min(len - 1, i))];
			for (int i = 0; i < len; i++) {
				a[base + i * step] = (sum + rad) / (2 * rad + 1);
				sum += line[Math.min(len - 1, i + rad + 1)] - line[Math.max(0, i - rad)];
			}
		}
	}

	/** The mean colour of each n by n block, row by row ((w + n - 1) / n blocks a row). */
	protected int[] blockMeans(int n) {
		int bw = (w + n - 1) / n, bh = (h + n - 1) / n;
		int[] out = new int[bw * bh];
		for (int by = 0; by < bh; by++)
			for (int bx = 0; bx < bw; bx++) {
				long r = 0, g = 0, b = 0, cnt = 0;
				for (int y = by * n; y < Math.min(h, by * n + n); y++)
					for (int x = bx * n; x < Math.min(w, bx * n + n); x++, cnt++) {
						int c = src[y * w + x];
						r += r(c);
						g += g(c);
						b += b(c);
					}
				out[by * bw + bx] = rgb(src[by * n * w + bx * n], (double) r / cnt, (double) g / cnt, (double) b / cnt);
			}
		return out;
	}
}
