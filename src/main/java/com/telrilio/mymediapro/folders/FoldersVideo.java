/*
 * A fragment that lists one folder's videos on top of VideosMedia. Its cursor query is limited to
 * the ids handed to createInstance and restored in onCreate. On destroy it broadcasts an empty
 * title so the main folders view can reset.
 */
package com.telrilio.mymediapro.folders;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.telrilio.mymediapro.video.VideosMedia;

public class FoldersVideo extends VideosMedia {

	/**
	 * Restored from the "EXTRA_INDEX" argument in onCreate, which has to run before
	 * getCursorLoader.
	 */
	private String mIds;

	/**
	 * ids is the folder's id list, which is placed verbatim inside an IN clause.
	 */
	public static FoldersVideo createInstance(String ids) {
		FoldersVideo frag = new FoldersVideo();

		Bundle b = new Bundle();
		b.putString("EXTRA_INDEX", ids);

		frag.setArguments(b);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arg = getArguments();
		if (arg != null)
			mIds = arg.getString("EXTRA_INDEX");
	}

	@Override
	protected Loader<Cursor> getCursorLoader(int id, Bundle args) {
		// For example, ids "8,21" give "_id IN (8,21)" on the Video table.
		String where = MediaStore.Video.Media._ID + " IN (" + mIds + ")";
		// All columns are returned, ordered newest first by DATE_ADDED.
		return new CursorLoader(getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, where, null,
				MediaStore.Video.Media.DATE_ADDED + " DESC");
	}

	@Override
	public void onDestroy() {
		// Broadcasts ACTION_MAIN_FOLDERS with an empty title before super.onDestroy, while
		// getActivity still returns the activity.
		getActivity().sendBroadcast(
				new Intent("ACTION_UPDATE_MAIN_FOLDERS").setAction(
						"com.telrilio.mymediapro.ACTION_MAIN_FOLDERS").putExtra("title", ""));
		super.onDestroy();
	}
}
