// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Marble texture, sine veins bent by noise.
package HaoRan.ImageFilter.Textures;

public class MarbleTexture implements ITextureGenerator {
	public double value(int x, int y) {
		return 0.5 + 0.5 * Math.sin(x / 16.0 + 6 * ITextureGenerator.turbulence(x / 64.0, y / 64.0, 4));
	}
}
