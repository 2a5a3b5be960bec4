/*
 * Shows the images page grid from MediaStore, limited by the album spinner position and bucket
 * name given to createInstance. initList builds the adapter, wires a text filter that runs
 * getNames, and restarts the CursorLoader that getCursorLoader builds. A click either toggles
 * selection, opens the built-in pager with every row, or hands the file to an outside viewer.
 * getNames and getCursorLoader apply the same album rule, so filtered and unfiltered results
 * agree.
 */
package com.telrilio.mymediapro.image;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter.ImageCursorAdapter;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.ArrayList;

/**
 * Image grid of the images page. Position 0 of the album spinner lists every image, position 1
 * only the GIFs, any other position the bucket named by the spinner row.
 */
public class ImagesMedia extends BaseImage {
	/**
	 * Loader id from the class name's hash, shared by every instance on the activity's
	 * LoaderManager.
	 */
	protected static int LOADER_ID = "ImagesMedia".hashCode();
	/**
	 * mAlbumPosition is the spinner position given to createInstance.
	 */
	private int mAlbumPosition;
	/**
	 * mAlbumName is only used in queries when the position is 2 or more.
	 */
	private String mAlbumName;
	/**
	 * mIsFavorite and mPlaylistName are passed unchanged to the adapter in initList.
	 */
	protected boolean mIsFavorite;
	protected String mPlaylistName = "";

	/**
	 * The two keys written here are the ones onCreate reads back.
	 */
	public static ImagesMedia createInstance(int albumPosition, String albumName) {
		ImagesMedia frag = new ImagesMedia();
		Bundle bundle = new Bundle();
		bundle.putInt("EXTRA_PLAYLIST_ID", albumPosition);
		bundle.putString("EXTRA_PLAYLIST_NAME", albumName);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);

		Bundle args = getArguments();
		// Without arguments, the position stays 0 and every image is listed.
		if(args != null) {
			mAlbumPosition = args.getInt("EXTRA_PLAYLIST_ID");
			mAlbumName = args.getString("EXTRA_PLAYLIST_NAME");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void initList() {
		String[] uiBindFrom = {MediaStore.Images.Media.TITLE};
		int[] uiBindTo = { R.id.title };
		mAdapter = new ImageCursorAdapter(getActivity(), R.layout.row_images, null, uiBindFrom, uiBindTo, mIsFavorite, mPlaylistName);
		// With text filtering enabled on the grid, typed text reaches this provider, and the
		// cursor from getNames replaces the adapter's rows.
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
		grid.setTextFilterEnabled(true);

		// Restarting on the activity's LoaderManager runs a new query each time initList runs and
		// drops any loader with the same id.
		getActivity().getLoaderManager().restartLoader(LOADER_ID, null, this);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In selection mode, a click toggles the row's selection instead of opening the
				// image.
				if(mAdapter.isSelectedMode()) {
					mAdapter.setSelectedRowOnClick(view);
				}else {
					Cursor cursor = (Cursor) parent.getItemAtPosition(position);
					if(BaseActivity.isBUiltInImageViewer) {
						// The pager gets every row, and position is the clicked image's index.
						ArrayList<Track> list = new ArrayList<Track>();
						// The whole adapter cursor is walked in order, so position, the clicked
						// row's index, also indexes the clicked image in the list.
						if(cursor != null && cursor.moveToFirst()) {
							do {
								Track track = new Track();
								track.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
								track.setName(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE)));
								track.setMime(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));
								track.setArtworkUrl(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
								list.add(track);
							}while(cursor.moveToNext());
						}
						startActivity(new Intent(getActivity(), ImagePagerActivity.class).putParcelableArrayListExtra("EXTRA_PHOTOS", list).putExtra("EXTRA_POSITION", position));
					}else {
						if(cursor != null) {
							String fullpath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
							String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
							String mime = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
							// Outside the built-in viewer, the file path, title and MIME type are
							// handed to MyUtils.opeDocument.
							MyUtils.opeDocument(getActivity(), fullpath, title, mime);
						}
					}
				}
			}
		});

		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mAdapter.setSelectedRowOnLongClick(view);
				return false;
			}
		});
	}

	/*
	 * Queries images whose title contains the given text, within the selected album if any
	 */
	protected Cursor getNames(String partialName) {
		Log.i("getNames", "" + partialName);
		// The text is wrapped in % on both sides, so "cat" becomes "%cat%" and matches any title
		// containing it.
		String filter = MediaStore.Images.Media.TITLE + " LIKE ?";
		String[] selArg = {"%" + partialName + "%"};
		// Position 1 narrows the search to GIF files, and any position past 1 narrows it to the
		// named bucket.
		if(mAlbumPosition == 1) {
			filter += " AND " + MediaStore.Images.Media.MIME_TYPE + " = ?";
			selArg = new String[]{"%" + partialName + "%", "image/gif"};
		} else if(mAlbumPosition != 0) {
			filter += " AND " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
			selArg = new String[]{"%" + partialName + "%", mAlbumName};
		}
		// The cursor goes straight to the filter, sorted by the same order the loader uses.
		return getActivity().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null,
				filter,
				selArg,
				getSortImages());
	}

	@Override
	protected Loader<Cursor> getCursorLoader(int id, Bundle args) {
		// Position 0 keeps selection null, which lists every external image.
		String selection = null;
		String[] selArg = null;
		// Same album rule as getNames, without the title filter.
		if(mAlbumPosition == 1) {
			selection = MediaStore.Images.Media.MIME_TYPE + " = ?";
			selArg = new String[]{"image/gif"};
		} else if(mAlbumPosition != 0) {
			selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
			selArg = new String[]{mAlbumName};
		}
		return new CursorLoader(
				getActivity(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null,
				selection,
				selArg,
				getSortImages());
	}

}
