/*
 * A fragment that lists one folder's songs by reusing SongsMedia with a query limited to the given
 * ids. createInstance stores them, onCreate restores them into mIds, and getCursorLoader queries
 * the external Audio table. On destroy it broadcasts an empty title so the main folders view can
 * reset.
 */
package com.telrilio.mymediapro.folders;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.telrilio.mymediapro.music.SongsMedia;

public class FoldersMusic extends SongsMedia {

	/**
	 * Set in onCreate from "EXTRA_INDEX", which createInstance wrote, and read by getCursorLoader.
	 */
	private String mIds;

	/**
	 * ids is the folder's id list, which is placed verbatim inside an IN clause.
	 */
	public static FoldersMusic createInstance(String ids) {
		FoldersMusic frag = new FoldersMusic();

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
		// For example, ids "3,7" give "_id IN (3,7)" on the Audio table.
		String where = MediaStore.Audio.Media._ID + " IN (" + mIds + ")";
		// Every column is fetched, and the newest songs come first.
		return new CursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, null,
				MediaStore.Audio.Media.DATE_ADDED + " DESC");
	}

	@Override
	public void onDestroy() {
		// Sends ACTION_MAIN_FOLDERS with an empty title before super.onDestroy, while the host
		// activity is still attached.
		getActivity().sendBroadcast(
				new Intent("ACTION_UPDATE_MAIN_FOLDERS").setAction(
						"com.telrilio.mymediapro.ACTION_MAIN_FOLDERS").putExtra("title", ""));
		super.onDestroy();
	}
}
