/*
 * Lists the documents in the device's external media store in a list or grid and opens them when
 * tapped. The playlist id passed to createInstance selects the query. Id 0 shows every non-media
 * type. Ids 1 to 6 pick one MIME type each. Id 7 shows types outside those six. Id 8 shows rows
 * with no MIME type. getCursorLoader builds the query for the activity's loader, and getNames
 * builds the same query plus a title match for typed filter text. A tap on a video or image hands
 * every matching item from that row to the end of the list to a viewer; other files go to
 * MyUtils.opeDocument.
 */
package com.telrilio.mymediapro.files;

import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Media;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter.FilesCursorAdapter;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.base.DBFragment;
import com.telrilio.mymediapro.image.ImagePagerActivity;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlayerService;
import com.telrilio.mymediapro.player_video.VideoPlayerActivity;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.ArrayList;

public class FilesMedia extends DBFragment {	

	/**
	 * The activity's LoaderManager is used, so this id must not clash with other fragments of the
	 * same activity.
	 */
	protected static int LOADER_ID = "FilesMedia".hashCode();

	/**
	 * Position chosen in the type spinner of MainFiles; it drives every selection built below.
	 */
	private int mId;
	private String mName;
	private int mTypePosition;
	
	protected int mLayoutPosition;
	protected boolean mIsFavorite;
	protected String mPlaylistName = ""; //TODO siempre esta vacio
	
	/**
	 * The id and name are stored as arguments so they survive the fragment being recreated, and
	 * onCreate reads them back.
	 */
	public static FilesMedia createInstance(int playlistFilesId, String playlistFilesName) {
		FilesMedia frag = new FilesMedia();
		Bundle b = new Bundle();
		b.putInt("EXTRA_PLAYLIST_ID", playlistFilesId);
		b.putString("EXTRA_PLAYLIST_NAME", playlistFilesName);

		frag.setArguments(b);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
		
		Bundle arg = getArguments();
		if (arg != null) {
			mId = arg.getInt("EXTRA_PLAYLIST_ID");
			mName = arg.getString("EXTRA_PLAYLIST_NAME");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layout = R.layout.fragment_list;
		
		// Values 1 to 3 pick one of the grid layouts; any other value keeps the plain list.
		mLayoutPosition = MySettings.layoutFiles;
		switch (mLayoutPosition) {
		case 1:
			layout = R.layout.fragment_grid_2;
			break;
		case 2:
			layout = R.layout.fragment_grid_3;
			break;
		case 3:
			layout = R.layout.fragment_grid_4;
			break;
		default:
			break;
		}
		View rootView = inflater.inflate(layout, container, false);
		
		grid = (AbsListView) rootView.findViewById(R.id.grid);
		// grid must be assigned before initList, which attaches the adapter and listeners to it.
		initList();

		return rootView;
	}

	protected void initList() {
		String[] uiBindFrom = { Media.TITLE };
		int[] uiBindTo = { R.id.title };
		// The adapter starts with a null cursor; the loader restarted below supplies the rows.
		mAdapter = new FilesCursorAdapter(getActivity(), R.layout.row_files,
				null, uiBindFrom, uiBindTo, mIsFavorite, mPlaylistName, getType());

		// With text filtering on, typed text reaches this provider, which re-queries the media
		// store through getNames instead of filtering rows in memory.
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				String partialItemName = null;
				if (constraint != null) {
					partialItemName = constraint.toString();
				}
				return getNames(partialItemName);
			}
		});

		grid.setAdapter(mAdapter);
		grid.setTextFilterEnabled(true); // this should make the list filterable

		// restartLoader drops any earlier loader with this id, so a new instance with a different
		// type or sort queries again rather than reusing old results.
		getActivity().getLoaderManager().restartLoader(LOADER_ID, null, this);
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapte, View v, int position,
					long rowId) {
				// While selection mode is on, a tap only toggles the row's selection and opens
				// nothing.
				if (mAdapter.isSelectedMode()) {
					mAdapter.setSelectedRowOnClick(v);
				} else {
					final Cursor cursor = (Cursor) adapte
							.getItemAtPosition(position);
					String id = cursor.getString(cursor
							.getColumnIndex(Media._ID));
					String path = cursor.getString(cursor
							.getColumnIndex(Media.DATA));
					String title = cursor.getString(cursor
							.getColumnIndex(Media.TITLE));
					String mime = cursor.getString(cursor
							.getColumnIndex(Media.MIME_TYPE));

					if (BaseActivity.isOpenInAllFilesVideo
							&& !TextUtils.isEmpty(mime)
							&& mime.startsWith("video/")) {
						if (MySettings.isStopPlayingMusicWhenOpenVideo) {
							Log.i("isStopPlayingMusicWhenOpenVideo", "true");
							if (MyPlayerService.hasInstance()) {
								getActivity()
										.startService(
												new Intent(getActivity(),
														MyPlayerService.class)
														.setAction("com.telrilio.mymediapro.player.pause"));
							}
						} else {
							Log.i("isStopPlayingMusicWhenOpenVideo", "false");
						}

						// collect the videos from the clicked row to the end of the list
						ArrayList<Track> list = new ArrayList<Track>();
						int count = grid.getAdapter().getCount();
						// The scan runs from the tapped row to the end, so the tapped video is
						// always first and EXTRA_POSITION 0 points at it. For example, a tap on
						// row 3 of 10 rows checks rows 3 to 9.
						for (int i = position; i < count; i++) {
							Cursor cursorNext = (Cursor) adapte
									.getItemAtPosition(i);
							String mimeNext = cursorNext
									.getString(cursor
											.getColumnIndex(Media.MIME_TYPE));

							if (!TextUtils.isEmpty(mimeNext)
									&& mimeNext.startsWith("video/")) {
								String idNext = cursorNext
										.getString(cursorNext
												.getColumnIndex(Media._ID));
								String pathNext = cursorNext
										.getString(cursorNext
												.getColumnIndex(Media.DATA));
								String titleNext = cursorNext
										.getString(cursorNext
												.getColumnIndex(Media.TITLE));

								Track track = new Track();
								track.setId(idNext);
								track.setName(titleNext);
								track.setMime(mimeNext);
								track.setArtistName("");
								track.setStreamUrl(pathNext);
								list.add(track);
							}
						}

						startActivity(new Intent(getActivity(),
								VideoPlayerActivity.class)
								.putParcelableArrayListExtra(
										"EXTRA_VIDEOS", list)
								.putExtra("EXTRA_POSITION", 0));

					} else if (BaseActivity.isOpenInAllFilesImage
							&& !TextUtils.isEmpty(mime)
							&& mime.startsWith("image/")) {
						// collect the images from the clicked row to the end of the list
						ArrayList<Track> list = new ArrayList<Track>();
						int count = grid.getAdapter().getCount();
						// Same forward scan as for videos. Here the file path goes into the
						// artwork URL that the pager shows.
						for (int i = position; i < count; i++) {
							Cursor cursorNext = (Cursor) adapte
									.getItemAtPosition(i);
							String mimeNext = cursorNext
									.getString(cursor
											.getColumnIndex(Media.MIME_TYPE));

							if (!TextUtils.isEmpty(mimeNext)
									&& mimeNext.startsWith("image/")) {
								String idNext = cursorNext
										.getString(cursorNext
												.getColumnIndex(Media._ID));
								String pathNext = cursorNext
										.getString(cursorNext
												.getColumnIndex(Media.DATA));
								String titleNext = cursorNext
										.getString(cursorNext
												.getColumnIndex(Media.TITLE));

								Track track = new Track();
								track.setId(idNext);
								track.setMime(mimeNext);
								track.setArtworkUrl(pathNext);
								list.add(track);
							}
						}

						startActivity(new Intent(getActivity(),
								ImagePagerActivity.class)
								.putParcelableArrayListExtra(
										"EXTRA_PHOTOS", list)
								.putExtra("EXTRA_POSITION", 0)
								.putExtra("EXTRA_IS_FILES", true));
					} else {
						// This branch handles every other MIME type, including an empty one, and
						// also videos or images when the matching open flag in BaseActivity is
						// off.
						MyUtils.opeDocument(getActivity(), path, title, mime);
					}
				}
			}
		});
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> adapte,
							View v, int position, long rowId) {
						// Returning false leaves the long-press unconsumed.
						mAdapter.setSelectedRowOnLongClick(v);
						return false;
					}
				});
	}

	/**
	 * Subclasses can override this to give the adapter a different MediaType.
	 */
	protected MediaType getType() {
		return MediaType.FILES;
	}
	
	protected Cursor getNames(String partialName) {
		Log.i("getNames", partialName);
		// The three NOT LIKE prefixes drop video, audio and image rows. In SQL, a NULL MIME type
		// makes NOT LIKE yield NULL, so files without a type are excluded here too and need the
		// separate id 8 query.
		String selection = MediaStore.Files.FileColumns.MIME_TYPE
				+ " NOT LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE
				+ " NOT LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE
				+ " NOT LIKE ? AND " + Media.TITLE
				+ " LIKE ?";

		String[] selArg = { "video%", "audio%", "image%",
				"%" + partialName + "%" };

		// The argument array is rebuilt in each branch because it must list one value per ? in the
		// order the clauses were appended.
		if (mId != 0 && mId != 7 && mId != 8) {
			selection += " AND " + MediaStore.Files.FileColumns.MIME_TYPE
					+ " = ?";
			selArg = new String[] { "video%", "audio%", "image%", "%"
					+ partialName + "%", getMimeType() };
		} else if (mId == 7) { //OTROS
			selection += " AND " + MediaStore.Files.FileColumns.MIME_TYPE
					+ " NOT LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE
					+ " NOT LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE
					+ " NOT LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE
					+ " NOT LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE
					+ " NOT LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE
					+ " NOT LIKE ?";
			selArg = new String[] { "video%", "audio%", "image%", "%"
					+ partialName + "%", "application/pdf", "text/plain",
					"text/html", "application/msword",
					"application/vnd.android.package-archive",
					"application/zip" };
		} else if (mId == 8) { //SIN EXTENSION
			// The selection is replaced rather than extended, because rows with a NULL type can
			// never match the NOT LIKE clauses.
			selection = Media.TITLE
					+ " LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE + " IS NULL";
			selArg = new String[] { "%" + partialName + "%" };
		}
		ContentResolver contentResolver = getActivity().getContentResolver();
		return contentResolver.query(
				MediaStore.Files.getContentUri("external"),
				null, selection, selArg,
				getSortFiels());
	}
	
	@Override
	protected Loader<Cursor> getCursorLoader(int loaderId, Bundle args) {
		// Mirrors getNames without the title clause, so the initial list and the filtered list
		// share the same type rules.
		String selection = MediaStore.Files.FileColumns.MIME_TYPE
				+ " NOT LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE
				+ " NOT LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE
				+ " NOT LIKE ?";
		String[] selArg = { "video%", "audio%", "image%" };

		if (mId != 0 && mId != 7 && mId != 8) {
			selection += " AND " + MediaStore.Files.FileColumns.MIME_TYPE
					+ " = ?";
			selArg = new String[] { "video%", "audio%", "image%", getMimeType() };
		} else if (mId == 7) { //OTROS
			selection += " AND " + MediaStore.Files.FileColumns.MIME_TYPE
					+ " NOT LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE
					+ " NOT LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE
					+ " NOT LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE
					+ " NOT LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE
					+ " NOT LIKE ? AND " + MediaStore.Files.FileColumns.MIME_TYPE
					+ " NOT LIKE ?";
			selArg = new String[] { "video%", "audio%", "image%",
					"application/pdf", "text/plain", "text/html",
					"application/msword",
					"application/vnd.android.package-archive",
					"application/zip" };
		} else if (mId == 8) { //SIN EXTENSION
			// IS NULL takes no placeholder, so the argument array is null.
			selection = MediaStore.Files.FileColumns.MIME_TYPE
					+ " IS NULL";
			selArg = null; //mime is null el campo esta vacio
		}

		Log.i("getCursorLoader", selection + "");
		Uri uri = MediaStore.Files.getContentUri("external");
		return new CursorLoader(getActivity(), uri,
				null, selection, selArg, getSortFiels());
	}

	/**
	 * Covers ids 1 to 6 only. Id 7 excludes exactly these six types, so the two sets must be
	 * changed together.
	 */
	private String getMimeType() {
		String mime = null;
		switch (mId) {
		case 1:
			mime = "application/pdf";
			break;
		case 2:
			mime = "text/plain";
			break;
		case 3:
			mime = "text/html";
			break;
		case 4:
			mime = "application/msword";
			break;
		case 5:
			mime = "application/vnd.android.package-archive"; //.apk
			break;
		case 6:
			mime = "application/zip";
			break;
		default:
			break;
		}
		return mime;
	}
}
