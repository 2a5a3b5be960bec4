/*
 * Builds the background loader that finds media folders. It queries MediaStore for the requested
 * type and groups the rows by parent directory into FolderModel objects. Each folder then gets its
 * type, full path and last path segment as name. The list is sorted by the mode in
 * MySettings.sortPositionFolder. BaseFolders creates it from onCreateLoader and must call
 * forceLoad, because only loadInBackground is overridden.
 */
package com.telrilio.mymediapro.folders;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.provider.MediaStore;

import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.model.FolderModel;
import com.telrilio.mymediapro.model.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Provides Loader to exam file system and files information
 * 
 * 
 */
public class FoldersLoader {

	protected static final String TAG = "FoldersLoader";

	/**
	 * Only the static init is meant to be used, so no instances are made.
	 */
	private FoldersLoader() {
	}

	public static Loader<ArrayList<FolderModel>> init(final Context ctx, final MediaType type) {
		return new AsyncTaskLoader<ArrayList<FolderModel>>(ctx) {
			@Override
			public ArrayList<FolderModel> loadInBackground() {
				Cursor c = null;
				// Audio column names serve as defaults, and each case below reassigns them for its
				// own table.
				String dataCol = MediaStore.Audio.AudioColumns.DATA;
				String idCol = MediaStore.Audio.AudioColumns._ID;
				String[] proj;
				ContentResolver cr = ctx.getContentResolver();
				// Every branch reads only the _ID and DATA columns. dataCol and idCol keep the column
				// names used to read the cursor below. An unlisted type leaves the cursor null and
				// yields an empty list.
				switch (type) {
				case MUSIC:
					dataCol = MediaStore.Audio.AudioColumns.DATA;
					idCol = MediaStore.Audio.AudioColumns._ID;
					proj = new String[] { idCol, dataCol };
					c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
					break;
				case VIDEO:
					dataCol = MediaStore.Video.VideoColumns.DATA;
					idCol = MediaStore.Video.VideoColumns._ID;
					proj = new String[] { idCol, dataCol };
					c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
					break;
				case PHOTO:
					dataCol = MediaStore.Images.ImageColumns.DATA;
					idCol = MediaStore.Images.ImageColumns._ID;
					proj = new String[] { idCol, dataCol };
					c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
					break;
				case FILES:
					// The three NOT LIKE placeholders are bound in order to "video%", "audio%" and
					// "image%". In SQL a NULL MIME type also fails NOT LIKE, so files without a
					// type are dropped here as well.
					StringBuilder sb = new StringBuilder();
					sb.append(MediaStore.Files.FileColumns.MIME_TYPE).append(" NOT LIKE ? AND ");
					sb.append(MediaStore.Files.FileColumns.MIME_TYPE).append(" NOT LIKE ? AND ");
					sb.append(MediaStore.Files.FileColumns.MIME_TYPE).append(" NOT LIKE ?");
					String filter = sb.toString();
					String[] selArg = new String[] { "video%", "audio%", "image%" };

					dataCol = MediaStore.Files.FileColumns.DATA;
					idCol = MediaStore.Files.FileColumns._ID;
					proj = new String[] { idCol, dataCol };

					c = cr.query(MediaStore.Files.getContentUri("external"), proj, filter, selArg, null);
					break;
				case ALL_TYPES:
					dataCol = MediaStore.Files.FileColumns.DATA;
					idCol = MediaStore.Files.FileColumns._ID;
					proj = new String[] { idCol, dataCol };
					String where = null;

					// ALL_TYPES reads every row of the Files table unless isExcludeNoType asks for
					// rows with a MIME type only.
					if (BaseActivity.isExcludeNoType) {
						where = MediaStore.Files.FileColumns.MIME_TYPE + " IS NOT NULL";
					}

					c = cr.query(MediaStore.Files.getContentUri("external"), proj, where, null, null);
					break;
				default:
					break;
				}
				// Keyed by parent directory path, so rows in the same directory merge into one
				// FolderModel.
				HashMap<String, FolderModel> map = new HashMap<>();
				if (c != null && c.moveToFirst()) {
					do {
						try {
							String path = c.getString(c.getColumnIndex(dataCol));
							String id = c.getString(c.getColumnIndex(idCol));
							// "/sdcard/Music/a.mp3" gives "/sdcard/Music". A null path, or one
							// with no separator, throws here, and the catch below skips just that
							// row.
							String parentPath = path.substring(0, path.lastIndexOf(File.separator));
							if (map.containsKey(parentPath)) {
								FolderModel fm = map.get(parentPath);
								fm.addId(id, path);
								// Sizes come from the file on disk. java.io.File.length returns 0
								// for a file that no longer exists.
								fm.addLength(new File(path).length());
							} else {
								FolderModel fm = new FolderModel();
								fm.addId(id, path);
								fm.addLength(new File(path).length());
								map.put(parentPath, fm);
							}
						} catch (Exception e) {
							// A failing row is logged and the loop moves on to the next one.
							e.printStackTrace();
						}
					} while (c.moveToNext());
				}
				// The cursor is closed only after every row has been read, and not at all when no
				// query ran.
				if (c != null) {
					c.close();
				}

				// HashMap order is unspecified, so the list order is arbitrary unless a sort case
				// below applies.
				Iterator<Entry<String, FolderModel>> iterator = map.entrySet().iterator();

				ArrayList<FolderModel> list = new ArrayList<FolderModel>();

				while (iterator.hasNext()) {
					Map.Entry<String, FolderModel> e = iterator.next();
					FolderModel val = e.getValue();
					val.setType(type);
					String key = e.getKey();
					val.setData(key);
					// "/sdcard/Music" gives the name "Music".
					String name = key.substring(key.lastIndexOf(File.separator) + 1, key.length());
					val.setName(name);
					list.add(val);
				}

				try {
					// Cases 0 and 1 sort by name, ignoring case. Cases 2 and 3 sort by name
					// length, 4 and 5 by getCount, and 6 and 7 by getLength. Each odd case
					// reverses its even neighbour by swapping the operands, and any other value
					// leaves the order as is.
					switch (MySettings.sortPositionFolder) {
					case 0:
						Collections.sort(list, new Comparator<FolderModel>() {
							@Override
							public int compare(FolderModel one, FolderModel two) {
								return one.getName().compareToIgnoreCase(two.getName());
							}
						});
						break;
					case 1:
						Collections.sort(list, new Comparator<FolderModel>() {
							@Override
							public int compare(FolderModel one, FolderModel two) {
								return two.getName().compareToIgnoreCase(one.getName());
							}
						});
						break;
					case 2:
						Collections.sort(list, new Comparator<FolderModel>() {
							@Override
							public int compare(FolderModel one, FolderModel two) {
								return Integer.valueOf(one.getName().length()).compareTo(
										Integer.valueOf(two.getName().length()));
							}
						});
						break;
					case 3:
						Collections.sort(list, new Comparator<FolderModel>() {
							@Override
							public int compare(FolderModel one, FolderModel two) {
								return Integer.valueOf(two.getName().length()).compareTo(
										Integer.valueOf(one.getName().length()));
							}
						});
						break;
					case 4:
						Collections.sort(list, new Comparator<FolderModel>() {
							@Override
							public int compare(FolderModel one, FolderModel two) {
								return Integer.valueOf(one.getCount()).compareTo(Integer.valueOf(two.getCount()));
							}
						});
						break;
					case 5:
						Collections.sort(list, new Comparator<FolderModel>() {
							@Override
							public int compare(FolderModel one, FolderModel two) {
								return Integer.valueOf(two.getCount()).compareTo(Integer.valueOf(one.getCount()));
							}
						});
						break;
					case 6:
						Collections.sort(list, new Comparator<FolderModel>() {
							@Override
							public int compare(FolderModel one, FolderModel two) {
								return Integer.valueOf(one.getLength()).compareTo(Integer.valueOf(two.getLength()));
							}
						});
						break;
					case 7:
						Collections.sort(list, new Comparator<FolderModel>() {
							@Override
							public int compare(FolderModel one, FolderModel two) {
								return Integer.valueOf(two.getLength()).compareTo(Integer.valueOf(one.getLength()));
							}
						});
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return list;
			}
		};
	}

}
