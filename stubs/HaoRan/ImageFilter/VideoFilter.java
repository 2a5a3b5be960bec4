// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// Video looks; VIDEO_DOTS shows the image as round dots on black, each dot in the colour at its cell's middle.
package HaoRan.ImageFilter;

public class VideoFilter extends PixelFilter {
	public enum VIDEO_TYPE {
		VIDEO_DOTS
	}

	public VideoFilter(VIDEO_TYPE type) {
	}

	protected int pixel(int x, int y, int c) {
		int n = Math.max(4, Math.max(w, h) / 100), cx = x / n * n + n / 2, cy = y / n * n + n / 2;
		if (Math.hypot(x + 0.5 - cx, y + 0.5 - cy) > n / 2.0)
			return c & 0xFF000000;
		return at(cx, cy);
	}
}
