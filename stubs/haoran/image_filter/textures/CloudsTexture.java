// Stand-in for the haoran image filter library (not served by any registry).
// Clouds texture, soft fractal noise.
package haoran.image_filter.textures;

public class CloudsTexture implements ITextureGenerator {
	public double value(int x, int y) {
		return ITextureGenerator.turbulence(x / 64.0, y / 64.0, 5);
	}
}
