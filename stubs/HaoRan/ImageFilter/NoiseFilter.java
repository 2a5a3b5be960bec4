// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Noise, seeded random noise added to each channel.
package HaoRan.ImageFilter;

public class NoiseFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		return each(c, v -> v + random.nextInt(65) - 32);
	}
}
