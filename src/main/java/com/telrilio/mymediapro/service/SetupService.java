/*
 * Runs a setup pass on each start. It first reloads favorite track ids from the app's provider
 * into the app-wide favorite map. It then builds thumbnail caches for videos, PDFs and audio in
 * that order, each step in its own try so one failure does not stop the rest, and finally
 * broadcasts ACTION_UPDATE_PLAYING_ROW. The static sIsRunning flag makes a start that finds a run
 * already flagged return at once, and isRunning exposes it. Video and PDF thumbnails are PNGs in
 * the private "covers" directory. Audio artwork goes through CachUtil, with a Last.fm artist cover
 * as fallback.
 */
package com.telrilio.mymediapro.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.artifex.mupdflib.MuPDFCore;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.util.CachUtil;
import com.telrilio.mymediapro.util.LastFMApi;
import com.telrilio.mymediapro.util.MyImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class SetupService extends IntentService {
	public static final String ACTION_SCAN_ABORT = "com.endcodedev.tri_music.service.ACTION_SCAN_ABORT";
	public static final String ACTION_SCAN_DONE = "com.endcodedev.tri_music.service.ACTION_SCAN_DONE";
	private static final String TAG = SetupService.class.getSimpleName();
	public static final String BROADCAST_MAIN = "com.endcodedev.tri_music.service.BROADCAST_MAIN";
	/**
	 * Static, so every instance and the isRunning check see it. It is cleared at the end of
	 * onHandleIntent and in onDestroy.
	 */
	protected static AtomicBoolean sIsRunning = new AtomicBoolean();
	private MyImageUtil mMyImageUtil;
	/**
	 * A map shared with the app's MyImageUtil. Its keys are cache file names whose thumbnail could
	 * not be made, so those files are not tried again. mObject is only the value stored with each
	 * key.
	 */
	private ConcurrentHashMap<String, Object> mFaildedImage;
	private Object mObject = new Object();
	private File mCacheDir;
	private static final int IMAGE_RESOLUTION_AUDIO = 250;

	/**
	 * The name argument is ignored. Both constructors pass the class's simple name to
	 * IntentService as the worker name.
	 */
	public SetupService(String name) {
		super(SetupService.class.getSimpleName());
	}

	public SetupService() {
		super(SetupService.class.getSimpleName());
	}

	@Override
	public void onDestroy() {
		sIsRunning.set(false);
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mMyImageUtil = MyApp.getInstance().getMyImageUtil();
		mFaildedImage = mMyImageUtil.getmFaildedImage();
		mCacheDir = getDir("covers", MODE_PRIVATE);
	};

	@Override
	protected void onHandleIntent(Intent intent) {
		if (sIsRunning.get())
			return;
		sIsRunning.set(true);
		ContentResolver cr = null;
		{
			try {
				cr = getContentResolver();
				Cursor c = cr.query(MyProvider.FAVORITE_URI,
						new String[] { "track_id" }, null, null,
						null);
				MyApp app = MyApp.getInstance();
				// The map is cleared before it is refilled, so tracks removed from favorites do
				// not stay in it.
				app.clearFavoriteMap();
				if (c != null && c.moveToFirst()) {
					do {
						String id = c.getString(c
								.getColumnIndex("track_id"));
						app.addToFavoriteMap(id);
					} while (c.moveToNext());
				}
				if (c != null) c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			initThumbsVideo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			initThumbsPdf();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			initThumbsAudio();
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendBroadcast(new Intent("ACTION_UPDATE_PLAYING_ROW"));
		sIsRunning.set(false);
	}

	/**
	 * Maps MySettings.sortPositionMusic 0 to 9 to a MediaStore ORDER BY clause. Any other value
	 * gives null, which lets the provider use its default order.
	 */
	protected String getSortMusic() {
		String _sort = null;
		switch (MySettings.sortPositionMusic) {
		case 0:
			_sort = "title ASC";
			break;
		case 1:
			_sort = "title DESC";
			break;
		case 2:
			_sort = "date_added DESC";
			break;
		case 3:
			_sort = "date_added ASC";
			break;
		case 4:
			_sort = "duration ASC";
			break;
		case 5:
			_sort = "duration DESC";
			break;
		case 6:
			_sort = "year DESC";
			break;
		case 7:
			_sort = "year ASC";
			break;
		case 8:
			_sort = "_size ASC";
			break;
		case 9:
			_sort = "_size DESC";
			break;
		default:
			break;
		}

		Log.i("|||", "" + _sort);
		return _sort;
	}

	protected void initThumbsAudio() {
		try {
			ContentResolver cr = getContentResolver();
			String sel = "is_music != 0";
			Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
					"_id", "_data", "album_id",
					"artist", }, sel, null, getSortMusic());
			if (c != null && c.moveToFirst()) {
				do {
					String artist = c.getString(c
							.getColumnIndex("artist"));
					long album_id = c.getLong(c
							.getColumnIndex("album_id"));
					// The cache key joins artist and album id, so "Queen" with album 42 becomes
					// "Queen_42". CachUtil turns this key into the file name.
					String cacheName = artist + "_" + album_id;
					String pathName = CachUtil.convertUrlToFileName(cacheName);
					String cacheDir = CachUtil.getDirectory();
					String pathFileName = cacheDir + File.separator + pathName;
					Log.i(TAG, "" + pathFileName);
					try {
						File f = new File(pathFileName);
						if (f.exists()) {
							// Inside a do-while, continue jumps to the moveToNext condition, so
							// this row is skipped and the loop goes on.
							continue;
						}
						InputStream inputStream = null;
						Bitmap bmp = null;
						try {
							bmp = CachUtil.getArtworkQuick(SetupService.this,
									album_id, IMAGE_RESOLUTION_AUDIO,
									IMAGE_RESOLUTION_AUDIO);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// No local artwork: fall back to the artist cover from Last.fm
						if (bmp == null && !TextUtils.isEmpty(artist)
								&& !artist.contains("unknown")) {
							try {
								{
									final String coverUrl = LastFMApi
											.getSmallCoverUrlArtist(artist);
									if (coverUrl == null)
										continue;
									URL url = new URL(coverUrl);
									try {
										inputStream = url.openStream();
										bmp = BitmapFactory
												.decodeStream(inputStream);
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										if (inputStream != null) {
											try {
												inputStream.close();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (bmp == null) {
							continue;
						}
						try {
							// The image is scaled to exactly 250 x 250 whatever its aspect ratio,
							// without filtering, before it is saved under the key.
							bmp = Bitmap.createScaledBitmap(bmp,
									IMAGE_RESOLUTION_AUDIO,
									IMAGE_RESOLUTION_AUDIO, false);
							CachUtil.saveBmpToSd(bmp, cacheName);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (c.moveToNext());
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void initThumbsVideo() {
		String[] proj = { "_data" };
		ContentResolver cr = getContentResolver();

		final Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null,
				null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				try {
					String videoPath = cursor.getString(cursor
							.getColumnIndex("_data"));

					initThumbVideo(videoPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
			cursor.close();
		}
	}

	/**
	 * Checks the failed map first, then the cache file. Null artwork is recorded as a failure;
	 * otherwise the artwork is written as PNG.
	 */
	private void initThumbAudio(long id) {
		final String path = MyImageUtil.getAudioFilename(id);
		if (mFaildedImage.containsKey(path)) {
			return;
		} else {
			final File file = new File(mCacheDir, path);
			if (!file.exists()) {
				Bitmap bmpThumb = MyImageUtil.getArtworkAudio(this, id,
						IMAGE_RESOLUTION_AUDIO, IMAGE_RESOLUTION_AUDIO);
				if (bmpThumb == null) {
					mFaildedImage.put(path, mObject);
				} else
					cacheData(bmpThumb, file);
			}

		}
	}

	private void initThumbVideo(String videoPath) {
		final String path = MyImageUtil.getVideoFilename(videoPath);
		// Names already recorded as failed, and null names, are skipped. An existing file is never
		// regenerated.
		if (path != null && !mFaildedImage.containsKey(path)) {
			File file = new File(mCacheDir, path);
			if (!file.exists()) {
				// Creates a MINI_KIND thumbnail, and a null result marks the name as failed.
				Bitmap bmpThumb = ThumbnailUtils.createVideoThumbnail(videoPath,
						MediaStore.Video.Thumbnails.MINI_KIND);
				if (bmpThumb == null) {
					mFaildedImage.put(path, mObject);
				} else {
					Log.i("initThumb()", "cahce data\n" + file.getAbsolutePath());
					cacheData(bmpThumb, file);
				}

			} else {
				Log.i("initThumb()", "exist");
			}
		} else {
			Log.i("initThumb()", "fail");
		}
	}

	/**
	 * The PNG is built fully in memory before the file is opened. The quality value has no effect
	 * on PNG. Write errors are only logged, not rethrown.
	 */
	public static void cacheData(Bitmap bmp, File file) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] bData = baos.toByteArray();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(bData);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Resolves the name inside the app's private files directory.
	 */
	public File getFileInternal(String name) {
		return getBaseContext().getFileStreamPath(name);
	}

	/**
	 * Returns null when the file is missing. Otherwise it decodes with the shared MyImageUtil
	 * cache options.
	 */
	public static Bitmap retrieveData(File file) {
		Bitmap b = null;
		if (!file.exists()) {
			return null;
		}
		b = BitmapFactory.decodeFile(file.getAbsolutePath(),
				MyImageUtil.sBitmapOptionsCache);
		return b;
	}

	public static boolean isRunning() {
		return sIsRunning.get();
	}
	private void initThumbsPdf() {
		String[] proj = { "_data", "mime_type" };
		String sel = "mime_type = ?";
		String[] selArg = { "application/pdf" };
		ContentResolver cr = getContentResolver();
		// Selects MediaStore file rows whose MIME type is application/pdf, using a bound selection
		// argument.
		Cursor cursor = cr.query(MediaStore.Files.getContentUri("external"), proj,
				sel, selArg, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				String path = cursor.getString(cursor
						.getColumnIndex("_data"));
				try {
					initThumbPdf(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
			cursor.close();
		}

	}
	/**
	 * A cover is rendered only when its cache file is absent, so an existing cover is never
	 * refreshed.
	 */
	private void initThumbPdf(String _path) throws Exception {
		String path = MyImageUtil.getBookFilename(_path);
		File file = new File(mCacheDir, path);
		if (!file.exists()) {
			cacheDataPdf(_path, file);
		} else {
			Log.i("initThumb()", "exist");
		}
	}
	/**
	 * Renders into a 160 x 200 ARGB bitmap and writes it as PNG to the given file. Any failure
	 * while opening or rendering returns null, while a failed write still returns the bitmap. The
	 * MuPDF core is always released in the outer finally.
	 */
	public Bitmap cacheDataPdf(String _path,File file)throws Exception {
		MuPDFCore core =null;
		Bitmap b = null;
		try {
			try {
				core = new MuPDFCore(this, _path);
				b = Bitmap.createBitmap(160, 200, Bitmap.Config.ARGB_8888);

				// Render the first page as the cover thumbnail
				core.updatePage(b, 0, 160, 200, 0, 0, 160, 200,
						core.new Cookie());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				b.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] bData = baos.toByteArray();
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					fos.write(bData);
					Log.i("cacheData book", _path + "");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.flush();
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				b = null;
			}
			return b;

		}finally{
			if(core!=null){
				try {
					core.onDestroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
}
