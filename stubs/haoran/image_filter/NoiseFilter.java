// Stand-in for the haoran image filter library (not served by any registry).
// Noise, seeded random noise added to each channel.
package haoran.image_filter;

public class NoiseFilter extends PixelFilter {
	protected int pixel(int x, int y, int c) {
		return each(c, v -> v + random.nextInt(65) - 32);
	}
}
