/*
 * Lists saved folder bookmarks from the bookmark provider and opens the chosen folder page.
 * onCreateView builds the list, attaches the click handler and starts the loader. onCreateLoader
 * queries only rows whose type is one of the five folder pages, sorted by name. The load callbacks
 * hand each new cursor to the adapter, so the list refreshes whenever the provider reports a
 * change.
 */
package com.telrilio.mymediapro.bookmarks;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter.BookmarksFolderCursorAdapter;
import com.telrilio.mymediapro.base.BaseFragment;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.folders.FoldersAllTypes;
import com.telrilio.mymediapro.folders.FoldersFile;
import com.telrilio.mymediapro.folders.FoldersImage;
import com.telrilio.mymediapro.folders.FoldersMusic;
import com.telrilio.mymediapro.folders.FoldersVideo;
import com.telrilio.mymediapro.model.Constant;

/**
 * Lists the saved folder bookmarks (BOOKMARK_URI rows with a FOLDER_* type). A click opens the
 * folder's page with the ids saved with the bookmark. The list is a CursorLoader, so a removal
 * made by the adapter's menu shows through the provider's change notification.
 */
public class BookmarksFolder extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The id comes from a fixed string's hash. The loader lives on this fragment's own
	 * LoaderManager, so it cannot clash with the activity-level loaders used by other pages.
	 */
	private static final int LOADER_ID = "BookmarksFolder".hashCode();
	private BookmarksFolderCursorAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);
		ListView list = (ListView) rootView.findViewById(R.id.grid);
		mAdapter = new BookmarksFolderCursorAdapter(getActivity(), R.layout.row_bookmarks_folder, null,
				new String[] { "name" }, new int[] { R.id.title });
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				String type = c.getString(c.getColumnIndex("type"));
				String name = c.getString(c.getColumnIndex("name"));
				// The "other" column holds the ids string saved with the bookmark, and it is
				// handed unchanged to the folder page's createInstance.
				String ids = c.getString(c.getColumnIndex("other"));
				Fragment frag;
				// valueOf throws on a type string that is not a Pages constant. The query in
				// onCreateLoader only returns the five folder types, and any other constant falls
				// to the default and opens nothing.
				switch (Constant.Pages.valueOf(type)) {
				case FOLDER_MUSIC:
					frag = FoldersMusic.createInstance(ids);
					break;
				case FOLDER_VIDEO:
					frag = FoldersVideo.createInstance(ids);
					break;
				case FOLDER_IMAGE:
					frag = FoldersImage.createInstance(ids);
					break;
				case FOLDER_DOCUMENT:
					frag = FoldersFile.createInstance(ids);
					break;
				case FOLDER_ALL:
					frag = FoldersAllTypes.createInstance(ids);
					break;
				default:
					return;
				}
				// BaseFolders.sCurrentFolder is not this folder, so the header hides the bookmark
				// button instead of looking it up.
				getActivity().sendBroadcast(new Intent("com.telrilio.mymediapro.ACTION_BASE_FOLDERS")
						.putExtra("title", name).putExtra("hide_bookmark", true));
				// The broadcast is sent before the page is added, so the header already shows the
				// bookmark's name when the folder page appears.
				addPageContainer(frag, ids);
			}
		});
		// initLoader reuses an existing loader with this id, for example after the view is
		// recreated, instead of querying again.
		getLoaderManager().initLoader(LOADER_ID, null, this);
		return rootView;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The five placeholders line up one to one with selArgs below, in the same order.
		String where = "type IN (?,?,?,?,?)";
		String[] selArgs = { Constant.Pages.FOLDER_MUSIC.name(), Constant.Pages.FOLDER_VIDEO.name(),
				Constant.Pages.FOLDER_IMAGE.name(), Constant.Pages.FOLDER_DOCUMENT.name(), Constant.Pages.FOLDER_ALL.name() };
		return new CursorLoader(getActivity(), MyProvider.BOOKMARK_URI, null, where, selArgs, "name ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored, so the adapter keeps showing the rows it already has.
		if (mAdapter != null && cursor != null) {
			mAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mAdapter != null) {
			// Dropping the cursor here keeps the adapter from reading a cursor the loader is about
			// to close.
			mAdapter.swapCursor(null);
		}
	}
}
