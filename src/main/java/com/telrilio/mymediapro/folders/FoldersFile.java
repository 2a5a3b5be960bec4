/*
 * A fragment that lists one folder's files from the MediaStore Files table on top of FilesMedia.
 * The ids passed to createInstance are restored in onCreate and become the IN selection of the
 * cursor query. On destroy it broadcasts an empty title for the main folders view.
 */
package com.telrilio.mymediapro.folders;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.telrilio.mymediapro.files.FilesMedia;

public class FoldersFile extends FilesMedia {

	/**
	 * Filled from the "EXTRA_INDEX" argument in onCreate and needed by getCursorLoader afterwards.
	 */
	private String mIds;

	/**
	 * ids is the folder's id list, which is placed verbatim inside an IN clause.
	 */
	public static FoldersFile createInstance(String ids) {
		FoldersFile frag = new FoldersFile();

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
		// Unlike FoldersAllTypes, no MIME condition is added, so only the id list limits the rows.
		String where = MediaStore.Files.FileColumns._ID + " IN (" + mIds + ")";

		// The rows are sorted newest first by DATE_ADDED.
		return new CursorLoader(getActivity(), MediaStore.Files.getContentUri("external"), null, where, null,
				MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

	}

	@Override
	public void onDestroy() {
		// Sends ACTION_MAIN_FOLDERS with an empty title before the fragment is torn down, while
		// the activity is still reachable.
		getActivity().sendBroadcast(
				new Intent("ACTION_UPDATE_MAIN_FOLDERS").setAction(
						"com.telrilio.mymediapro.ACTION_MAIN_FOLDERS").putExtra("title", ""));
		super.onDestroy();
	}
}
