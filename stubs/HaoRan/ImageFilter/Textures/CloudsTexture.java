// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Clouds texture, soft fractal noise.
package HaoRan.ImageFilter.Textures;

public class CloudsTexture implements ITextureGenerator {
	public double value(int x, int y) {
		return ITextureGenerator.turbulence(x / 64.0, y / 64.0, 5);
	}
}
