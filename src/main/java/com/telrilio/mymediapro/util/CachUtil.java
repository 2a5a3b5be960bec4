/*
 * Stores artist and album covers as JPEG files in an app-private directory. init sets that
 * directory and must run before any other call, because the path methods read it. Each key
 * "artist_albumId" is made into a file name, and getCoverPath and saveBmpToSd do this the same
 * way, so a saved cover is found again under the same key.
 */
package com.telrilio.mymediapro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Disk cache of artist and album covers, one file per "artist_albumId" key.
 */
public class CachUtil {

	/**
	 * Null until init runs; getDirectory would then throw a NullPointerException.
	 */
	private static File sDirectory;

	private CachUtil() {
	}

	/**
	 * Creates the cache directory; called once when the application starts.
	 */
	public static void init(Context ctx) {
		// getDir creates the directory if it does not exist and returns it.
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
		// Example: "AC/DC_12" becomes "AC_DC_12". Different keys can end up with the same name,
		// and then they share one file.
		return url.replaceAll("[^\\p{L}\\p{N}._-]", "_");
	}

	/**
	 * file:// URI of the cached cover of an artist's album, for Picasso.
	 */
	public static String getCoverPath(String artist, String albumId) {
		// Returns only the path; the file need not exist yet.
		return Uri.fromFile(new File(getDirectory(), convertUrlToFileName(artist + "_" + albumId))).toString();
	}

	/**
	 * Album art of albumId from the media store, or null when it has none.
	 */
	public static Bitmap getArtworkQuick(Context context, long albumId, int w, int h) {
		return MyImageUtil.getArtworkAudio(context, albumId, w, h);
	}

	/**
	 * Writes bmp as the cached cover of name ("artist_albumId").
	 */
	public static void saveBmpToSd(Bitmap bmp, String name) throws IOException {
		// An existing cover under the same name is overwritten; the stream is closed in finally
		// even if compress throws.
		FileOutputStream out = new FileOutputStream(new File(getDirectory(), convertUrlToFileName(name)));
		try {
			// JPEG at quality 90, so any transparency in bmp is lost.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

}
