// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Wood texture, noisy growth rings round the top left corner.
package HaoRan.ImageFilter.Textures;

public class WoodTexture implements ITextureGenerator {
	public double value(int x, int y) {
		double rings = Math.hypot(x, y) / 12 + 2 * ITextureGenerator.noise(x / 50.0, y / 50.0);
		return rings - Math.floor(rings);
	}
}
