// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Wave, the image rippled by sine waves of the given wavelength and amplitude in pixels.
package HaoRan.ImageFilter.Distort;

import HaoRan.ImageFilter.PixelFilter;

public class WaveFilter extends PixelFilter {
	private final int wavelength, amplitude;

	public WaveFilter(int wavelength, int amplitude) {
		this.wavelength = wavelength;
		this.amplitude = amplitude;
	}

	protected int pixel(int x, int y, int c) {
		return sample(x + amplitude * Math.sin(2 * Math.PI * y / wavelength),
				y + amplitude * Math.sin(2 * Math.PI * x / wavelength));
	}
}
