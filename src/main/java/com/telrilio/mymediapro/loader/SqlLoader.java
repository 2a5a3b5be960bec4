/*
 * Queries the media store for grouping data: a genre lookup keyed by artist, and loaders that turn
 * image or video rows into album lists. initAlbums does the shared work: it counts rows per group
 * in a background load and puts first an "all" entry holding the grand total. Callers choose the
 * grouping column, which is why images split by bucket id while videos merge folders of the same
 * name.
 */
package com.telrilio.mymediapro.loader;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.model.AlbumsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SqlLoader {

	private SqlLoader() {
	}

	/**
	 * Artist id -> name of a genre one of the artist's songs belongs to. Empty when the media
	 * store gives no cursor.
	 */
	public static HashMap<String, String> getGenresMap(Context ctx) {
		HashMap<String, String> map = new HashMap<String, String>();
		ContentResolver cr = ctx.getContentResolver();
		Cursor genres = cr.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME }, null, null, null);
		if (genres == null) {
			return map;
		}
		try {
			while (genres.moveToNext()) {
				long genreId = genres.getLong(0);
				String name = genres.getString(1);
				Cursor members = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
						new String[] { MediaStore.Audio.Genres.Members.ARTIST_ID }, null, null, null);
				// A genre whose members cannot be queried is skipped rather than treated as an
				// error.
				if (members == null) {
					continue;
				}
				try {
					while (members.moveToNext()) {
						// put overwrites, so an artist with songs in several genres keeps
						// whichever genre the outer cursor visits last. An artist listed in one
						// genre several times maps once.
						map.put(members.getString(0), name);
					}
				} finally {
					members.close();
				}
			}
		} finally {
			genres.close();
		}
		return map;
	}

	/**
	 * Video albums: "all videos" first, then one entry per folder name with its number of videos,
	 * as VideosMedia lists an album by that name.
	 */
	public static Loader<ArrayList<AlbumsModel>> initVideosAlbums(final Context ctx) {
		// Grouping by the display name itself merges same-named folders from different places into
		// one entry, and that name is also the entry id.
		return initAlbums(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Video.Media.BUCKET_DISPLAY_NAME, R.string.all_videos);
	}

	/**
	 * Image albums: "all images" first, then one entry per bucket with its number of images.
	 */
	public static Loader<ArrayList<AlbumsModel>> initImagesAlbums(final Context ctx) {
		return initAlbums(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME, R.string.all_images);
	}

	/**
	 * One entry per value of the groupBy column, named by the bucketName column.
	 */
	private static Loader<ArrayList<AlbumsModel>> initAlbums(final Context ctx, final Uri uri, final String groupBy,
			final String bucketName, final int allName) {
		// There is no onStartLoading override, so the loader runs only when a caller forces it, as
		// MainImage does.
		return new AsyncTaskLoader<ArrayList<AlbumsModel>>(ctx) {
			@Override
			public ArrayList<AlbumsModel> loadInBackground() {
				// Keeps insertion order, and rows arrive sorted by bucket name ignoring case, so
				// albums come out alphabetical; buckets "download" and "Camera" list as Camera,
				// download.
				LinkedHashMap<String, AlbumsModel> buckets = new LinkedHashMap<String, AlbumsModel>();
				int total = 0;
				Cursor c = ctx.getContentResolver().query(uri, new String[] { groupBy, bucketName }, null, null,
						bucketName + " COLLATE NOCASE ASC");
				// With no cursor the result still holds the "all" entry, with count 0.
				if (c != null) {
					try {
						while (c.moveToNext()) {
							String id = c.getString(0);
							AlbumsModel am = buckets.get(id);
							if (am == null) {
								am = new AlbumsModel();
								am.id = id;
								am.name = c.getString(1);
								buckets.put(id, am);
							}
							// Three rows in one bucket and one row in another give counts 3 and 1
							// and an "all" total of 4.
							am.count++;
							total++;
						}
					} finally {
						c.close();
					}
				}
				ArrayList<AlbumsModel> list = new ArrayList<AlbumsModel>();
				AlbumsModel all = new AlbumsModel();
				all.name = ctx.getString(allName);
				all.count = total;
				list.add(all);
				list.addAll(buckets.values());
				return list;
			}
		};
	}

}
