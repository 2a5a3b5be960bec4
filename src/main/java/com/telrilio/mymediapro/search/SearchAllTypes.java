/*
 * Result list for the "all files" search type. The query is stored in the fragment's arguments,
 * and the loader selects MediaStore external files whose title contains it. Files without a mime
 * type are also excluded when BaseActivity.isExcludeNoType is set.
 */
package com.telrilio.mymediapro.search;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.files.FilesMedia;
import com.telrilio.mymediapro.model.MediaType;

public class SearchAllTypes extends FilesMedia {

	
	/**
	 * Defaults to empty, so without arguments the pattern "%%" matches every non-null title.
	 */
	private String mQuery = "";
	
	public static SearchAllTypes createInstance(String query) {
		SearchAllTypes frag = new SearchAllTypes();
		Bundle args = new Bundle();
		// The key includes a trailing space, and onCreate reads it back with that exact string.
		args.putString("EXTRA_QUERY ", query);
		frag.setArguments(args);
		return frag;
	}

	@Override
	protected MediaType getType() {
		return MediaType.ALL_TYPES;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mQuery = args.getString("EXTRA_QUERY ");
		}
	}
	
	@Override
	protected Loader<Cursor> getCursorLoader(int id, Bundle args) {
		String filter = MediaStore.MediaColumns.TITLE +" LIKE ?";
		String[] selArg = new String[]{"%"+mQuery+"%"};
		if(BaseActivity.isExcludeNoType)
			filter += " AND "+MediaStore.MediaColumns.MIME_TYPE+" IS NOT NULL";
		// A null projection returns all columns, and the sort order comes from the base class's
		// getSortFiels().
		return new CursorLoader(getActivity(),
				MediaStore.Files.getContentUri("external"), null,
				filter, selArg, getSortFiels());
	}

}
