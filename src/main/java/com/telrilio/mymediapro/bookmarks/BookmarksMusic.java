/*
 * Lists bookmarked artist, album and genre pages, read through a CursorLoader from the bookmark
 * provider. A click rebuilds a Track from the row's id and name and opens the page type stored in
 * the row. The load callbacks swap each new cursor into the adapter, so removing a bookmark
 * updates the list.
 */
package com.telrilio.mymediapro.bookmarks;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter.BookmarksCursorAdapter;
import com.telrilio.mymediapro.base.BaseFragment;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.model.Constant;
import com.telrilio.mymediapro.model.Track;

/**
 * Saved artist, album and genre pages. A click opens the page again; the row's menu button
 * removes the bookmark, and the loader then shows the list without it.
 */
public class BookmarksMusic extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * The loader is registered on the activity's LoaderManager, so every instance of this fragment
	 * shares this one id.
	 */
	protected static int LOADER_ID = "BookmarksMusic".hashCode();
	private BookmarksCursorAdapter mAdapter;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);
		AbsListView grid = (AbsListView) rootView.findViewById(R.id.grid);
		mAdapter = new BookmarksCursorAdapter(getActivity(), R.layout.row_bookmarks, null, new String[]{"name"}, new int[]{R.id.title});
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				// The id column holds the artist, album or genre id, type the page name.
				Track track = new Track();
				track.setId(cursor.getString(cursor.getColumnIndex("id")));
				track.setName(cursor.getString(cursor.getColumnIndex("name")));
				// valueOf throws on a type that is not a Pages constant. The query only returns
				// the three MEDIA_* types, so every row maps to a page.
				startPage(Constant.Pages.valueOf(cursor.getString(cursor.getColumnIndex("type"))), track);
			}
		});
		// restartLoader drops any earlier loader with this id and runs a fresh query each time the
		// view is created, and it reconnects the callbacks to this instance.
		getActivity().getLoaderManager().restartLoader(LOADER_ID, null, this);
		return rootView;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The three placeholders match selArg in order: artist, album, genre.
		String where = "type IN (?, ?, ?)";
		String[] selArg = {Constant.Pages.MEDIA_ARTIST.name(), Constant.Pages.MEDIA_ALBUM.name(), Constant.Pages.MEDIA_GENRE.name()};
		return new CursorLoader(getActivity(), MyProvider.BOOKMARK_URI, null, where, selArg, "name ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null result is skipped, so the current rows stay on screen.
		if (cursor != null) {
			mAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
}
