// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Labyrinth texture, a maze of diagonal walls, each 12-pixel cell's wall leaning a pseudo-random way.
package HaoRan.ImageFilter.Textures;

public class LabyrinthTexture implements ITextureGenerator {
	public double value(int x, int y) {
		int n = 12, px = Math.floorMod(x, n), py = Math.floorMod(y, n);
		boolean down = ITextureGenerator.lattice(Math.floorDiv(x, n), Math.floorDiv(y, n)) < 0.5;
		return Math.abs(down ? px - py : px + py - (n - 1)) <= 1 ? 0 : 1;
	}
}
