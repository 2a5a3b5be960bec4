// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Textile texture, woven threads 8 pixels wide crossing over and under in a checker.
package HaoRan.ImageFilter.Textures;

public class TextileTexture implements ITextureGenerator {
	public double value(int x, int y) {
		int n = 8;
		boolean vertical = (Math.floorDiv(x, n) + Math.floorDiv(y, n)) % 2 == 0;
		return 0.5 + 0.5 * Math.sin(Math.PI * Math.floorMod(vertical ? x : y, n) / n);
	}
}
