/*
 * Shows the music library grouped by artist, album or genre, chosen by the page given to
 * createInstance. Genres load straight from the genres table. Artists and albums come from
 * GroupLoader, which collapses the song table into one row per id. The fragment picks a list or
 * grid layout and binds the matching adapter. On a click it packs the row's id and name into a
 * Track for startPage. The loader runs on the activity's LoaderManager under a fixed id, so every
 * view creation restarts it.
 */
package com.telrilio.mymediapro.music;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter.MusicAlbumCursorAdapter;
import com.telrilio.mymediapro.adapter.MusicArtistCursorAdapter;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.BaseFragment;
import com.telrilio.mymediapro.model.Constant;
import com.telrilio.mymediapro.model.Track;

import java.util.HashSet;

/**
 * Lists the artists, albums or genres of the music library. A click opens the page of that
 * artist, album or genre in a new window.
 */
public class GroupsMedia extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Same value for every instance and registered on the activity's LoaderManager, so a newly
	 * created view's restartLoader replaces the previous group list's loader.
	 */
	protected static int LOADER_ID = "GroupsMedia".hashCode();
	private Constant.Pages mPage;
	private AbsListView grid;
	private SimpleCursorAdapter mAdapter;

	public static GroupsMedia createInstance(Constant.Pages page) {
		GroupsMedia frag = new GroupsMedia();
		Bundle bundle = new Bundle();
		bundle.putSerializable("EXTRA_PAGE", page);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the arguments set by createInstance. A fragment built without them fails here with
		// a null Bundle.
		mPage = (Constant.Pages) getArguments().getSerializable("EXTRA_PAGE");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stays a list when the setting is 0 or any value other than 1, 2 or 3.
		int layout = R.layout.fragment_list;
		// Genres are always a list; artists and albums follow their layout setting.
		if(mPage != Constant.Pages.MEDIA_GENRE) {
			switch(MySettings.layoutArtistAlbum) {
			case 1:
				layout = R.layout.fragment_grid_2;
				break;
			case 2:
				layout = R.layout.fragment_grid_3;
				break;
			case 3:
				layout = R.layout.fragment_grid_4;
				break;
			}
		}
		// The row adapters for artists and albums get this flag so they can draw grid cells.
		boolean isGrid = layout != R.layout.fragment_list;
		View rootView = inflater.inflate(layout, container, false);
		grid = (AbsListView) rootView.findViewById(R.id.grid);

		int[] uiBindTo = { R.id.title };
		if(mPage == Constant.Pages.MEDIA_ARTIST) {
			mAdapter = new MusicArtistCursorAdapter(getActivity(), R.layout.row_music_album_artist, null,
					new String[]{MediaStore.Audio.Media.ARTIST}, uiBindTo, isGrid);
		} else if(mPage == Constant.Pages.MEDIA_ALBUM) {
			mAdapter = new MusicAlbumCursorAdapter(getActivity(), R.layout.row_music_album_artist, null,
					new String[]{MediaStore.Audio.Media.ALBUM}, uiBindTo, isGrid);
		} else {
			mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.row_genre, null,
					new String[]{MediaStore.Audio.Genres.NAME}, uiBindTo, 0);
		}
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Column 1 holds the name in every cursor this page loads. Genres project _id then
				// name, the artist rows put artist second and the album rows put album second.
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				Track track = new Track();
				track.setId(cursor.getString(cursor.getColumnIndex("_id")));
				track.setName(cursor.getString(1));
				startPage(mPage, track);
			}
		});
		// restartLoader rather than initLoader, so returning to this view always reloads instead
		// of reusing a cursor from another page kind.
		getActivity().getLoaderManager().restartLoader(LOADER_ID, null, this);
		return rootView;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Genres have their own table, so a plain CursorLoader sorted by name is enough.
		if(mPage == Constant.Pages.MEDIA_GENRE) {
			return new CursorLoader(getActivity(), MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null,
					MediaStore.Audio.Genres.NAME + " ASC");
		}
		return new GroupLoader(getActivity(), mPage == Constant.Pages.MEDIA_ARTIST);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored, leaving the previous rows shown.
		if(cursor != null) {
			mAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Unbinds the cursor the loader is about to close, so the adapter never reads a closed
		// cursor.
		mAdapter.swapCursor(null);
	}

	/**
	 * One row per artist or album of the music files, with the columns the artist and album rows
	 * bind: _id (artist or album id), the name, and artist and album_id for the cover.
	 */
	static class GroupLoader extends AsyncTaskLoader<Cursor> {
		/**
		 * Chooses both the columns queried and the shape of the result rows.
		 */
		private final boolean isArtist;

		GroupLoader(Context ctx, boolean isArtist) {
			super(ctx);
			this.isArtist = isArtist;
		}

		private Cursor mCursor;

		@Override
		protected void onStartLoading() {
			// Reloads on every start, even when mCursor already holds a result.
			forceLoad();
		}

		/**
		 * The loader owns its cursors, like CursorLoader: the one replaced is closed.
		 */
		@Override
		public void deliverResult(Cursor cursor) {
			// The new cursor is delivered before the old one is closed, so the adapter swaps away
			// from it first.
			Cursor old = mCursor;
			mCursor = cursor;
			super.deliverResult(cursor);
			if(old != null && old != cursor) {
				old.close();
			}
		}

		@Override
		protected void onReset() {
			// Closes the last delivered cursor once the loader is reset.
			if(mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		}

		@Override
		public Cursor loadInBackground() {
			// For example, with isArtist the rows are keyed by artist_id and sorted by artist
			// name. Otherwise they are keyed by album_id and sorted by album name.
			String idCol = isArtist ? MediaStore.Audio.Media.ARTIST_ID : MediaStore.Audio.Media.ALBUM_ID;
			String nameCol = isArtist ? MediaStore.Audio.Media.ARTIST : MediaStore.Audio.Media.ALBUM;
			// These column names match what the artist and album row adapters and the click
			// handler read. Column 0 is always the id.
			MatrixCursor result = new MatrixCursor(isArtist ? new String[]{"_id", "artist", "album_id"}
					: new String[]{"_id", "album", "artist", "album_id"});
			// Source columns by index: 0 the group id, 1 artist, 2 album, 3 album_id. Only rows
			// marked as music are read.
			Cursor c = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[]{idCol, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID},
					MediaStore.Audio.Media.IS_MUSIC + " != 0", null, nameCol + " ASC");
			// If the query returns null, the result is an empty MatrixCursor and not null.
			if(c != null) {
				HashSet<String> seen = new HashSet<String>();
				while(c.moveToNext()) {
					String id = c.getString(0);
					// The seen set keeps only the first song row of each id, so each artist or
					// album shows once. "First" means first in the name-sorted query order.
					if(seen.add(id)) {
						// Artists take the cover of their first album.
						if(isArtist) {
							result.addRow(new Object[]{id, c.getString(1), c.getString(3)});
						} else {
							// Reorders source columns into the album row's shape. A song row (id
							// 12, artist "A", album "B", album_id 12) becomes (12, "B", "A", 12).
							result.addRow(new Object[]{id, c.getString(2), c.getString(1), c.getString(3)});
						}
					}
				}
				// The source cursor can be closed because its values were copied into the
				// MatrixCursor rows.
				c.close();
			}
			return result;
		}
	}
}
