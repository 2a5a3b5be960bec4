// Stand-in for the HaoRan ImageFilter library (not served by any registry).
// A bitmap with an ARGB pixel buffer.
package HaoRan.ImageFilter;

import android.graphics.Bitmap;

public class Image {
	/** the source bitmap */
	public Bitmap image;
	/** the output bitmap, same size as the source */
	public Bitmap destImage;
	/** the working buffer filters read and write, ARGB, row by row */
	public int[] pixels;
	public final int width, height;

	public Image(Bitmap src) {
		image = src;
		width = src.getWidth();
		height = src.getHeight();
		pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		destImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		copyPixelsFromBuffer();
	}

	public void copyPixelsFromBuffer() {
		destImage.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	public Bitmap getImage() {
		return destImage;
	}
}
