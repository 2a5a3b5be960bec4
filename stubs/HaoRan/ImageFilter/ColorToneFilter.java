// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Colortone, the image tinted with one colour; tone is 0xBBGGRR (the callers' green, blue and yellow), saturation
// 0..255 the tint's strength.
package HaoRan.ImageFilter;

public class ColorToneFilter extends PixelFilter {
	private final int tone, saturation;

	public ColorToneFilter(int tone, int saturation) {
		this.tone = tone;
		this.saturation = saturation;
	}

	protected int pixel(int x, int y, int c) {
		int v = gray(c);
		int tinted = rgb(c, v * ((tone & 0xFF) + 255) / 510.0, v * (((tone >> 8) & 0xFF) + 255) / 510.0,
				v * (((tone >> 16) & 0xFF) + 255) / 510.0);
		return mix(c, tinted, saturation / 255.0);
	}
}
