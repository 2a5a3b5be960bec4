package com.telrilio.mymediapro.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Disk cache of artist and album covers, one file per "artist_albumId" key.
 */
public class CachUtil {

	private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

	private static File sDirectory;

	private CachUtil() {
	}

	/**
	 * Creates the cache directory; called once when the application starts.
	 */
	public static void init(Context ctx) {
		sDirectory = ctx.getDir("artist_covers", Context.MODE_PRIVATE);
	}

	public static String getDirectory() {
		return sDirectory.getAbsolutePath();
	}

	/**
	 * The same key always gives the same name; characters other than letters, digits, '.', '_'
	 * and '-' become '_'.
	 */
	public static String convertUrlToFileName(String url) {
		return url.replaceAll("[^\\p{L}\\p{N}._-]", "_");
	}

	/**
	 * file:// URI of the cached cover of an artist's album, for Picasso.
	 */
	public static String getCoverPath(String artist, String albumId) {
		return Uri.fromFile(new File(getDirectory(), convertUrlToFileName(artist + "_" + albumId))).toString();
	}

	/**
	 * Album art of albumId from the media store scaled to w x h, or null when it has none.
	 */
	public static Bitmap getArtworkQuick(Context context, long albumId, int w, int h) {
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
		ParcelFileDescriptor fd = null;
		try {
			fd = res.openFileDescriptor(uri, "r");
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
			int sampleSize = 1;
			int nextWidth = options.outWidth >> 1;
			int nextHeight = options.outHeight >> 1;
			while (nextWidth > w && nextHeight > h) {
				sampleSize <<= 1;
				nextWidth >>= 1;
				nextHeight >>= 1;
			}
			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
			Bitmap b = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
			if (b != null && (options.outWidth != w || options.outHeight != h)) {
				Bitmap tmp = Bitmap.createScaledBitmap(b, w, h, true);
				if (tmp != b)
					b.recycle();
				b = tmp;
			}
			return b;
		} catch (FileNotFoundException e) {
			return null;
		} finally {
			try {
				if (fd != null)
					fd.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writes bmp as the cached cover of name ("artist_albumId").
	 */
	public static void saveBmpToSd(Bitmap bmp, String name) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(getDirectory(), convertUrlToFileName(name)));
		try {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

}
