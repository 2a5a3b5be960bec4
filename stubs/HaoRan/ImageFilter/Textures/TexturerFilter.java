// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Texturer, the image lit by a texture; each pixel is scaled by preserveLevel + filterLevel * (texture value - 0.5).
package HaoRan.ImageFilter.Textures;

import HaoRan.ImageFilter.PixelFilter;

public class TexturerFilter extends PixelFilter {
	private final ITextureGenerator texture;
	private final double filterLevel, preserveLevel;

	public TexturerFilter(ITextureGenerator texture, double filterLevel, double preserveLevel) {
		this.texture = texture;
		this.filterLevel = filterLevel;
		this.preserveLevel = preserveLevel;
	}

	protected int pixel(int x, int y, int c) {
		return scale(c, preserveLevel + filterLevel * (texture.value(x, y) - 0.5));
	}
}
