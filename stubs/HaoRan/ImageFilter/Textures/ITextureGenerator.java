// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// What TexturerFilter asks of a texture, with smooth value noise for the textures.
package HaoRan.ImageFilter.Textures;

public interface ITextureGenerator {
	/** The texture's value at pixel (x, y), 0..1. */
	double value(int x, int y);

	/** Smooth noise, 0..1, from fixed pseudo-random values at whole coordinates. */
	static double noise(double x, double y) {
		int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
		double fx = x - ix, fy = y - iy;
		fx = fx * fx * (3 - 2 * fx);
		fy = fy * fy * (3 - 2 * fy);
		double a = lattice(ix, iy), b = lattice(ix + 1, iy), c = lattice(ix, iy + 1), d = lattice(ix + 1, iy + 1);
		return (a + (b - a) * fx) * (1 - fy) + (c + (d - c) * fx) * fy;
	}

	/** Noise summed over octaves, each twice as fine and half as strong, 0..1. */
	static double turbulence(double x, double y, int octaves) {
		double sum = 0, weight = 0;
		for (int i = 0, f = 1; i < octaves; i++, f *= 2) {
			sum += noise(x * f, y * f) / f;
			weight += 1.0 / f;
		}
		return sum / weight;
	}

	static double lattice(int x, int y) {
		int n = x * 374761393 + y * 668265263;
		n = (n ^ (n >>> 13)) * 1274126177;
		return ((n ^ (n >>> 16)) & 0xFFFF) / 65535.0;
	}
}
