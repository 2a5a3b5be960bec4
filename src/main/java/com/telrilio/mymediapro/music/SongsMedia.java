/*
 * Loads and shows songs from the media store for one list kind, turning mId and mName into a
 * content URI, a selection and its arguments. The same three pieces feed both the loader and the
 * adapter's text filter, which adds a title match. A click plays the whole list from the clicked
 * row unless the adapter is in selection mode. A broadcast receiver, held while the fragment
 * lives, refreshes rows when playback moves.
 */
package com.telrilio.mymediapro.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter.MusicCursorAdapter;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.DBFragment;
import com.telrilio.mymediapro.model.Track;

import java.util.ArrayList;

/**
 * Song list. mId is the music spinner position given to createInstance: 0 all music, 4 ringtones,
 * 5 alarms, 6 recordings (album "Recorder"); 1, 2 and 3 list one artist, album or genre, whose id
 * is then the name.
 */
public class SongsMedia extends DBFragment {
	/**
	 * Loader id from the class name's hash, shared by every instance on the activity's
	 * LoaderManager.
	 */
	protected static int LOADER_ID = "SongsMedia".hashCode();
	/**
	 * Selects the URI, selection and arguments through getUri, getSelection and getSelectionArgs.
	 */
	private int mId;
	/**
	 * Used as a query argument only for types 1, 2 and 3; for other types it is the label and is
	 * never queried.
	 */
	private String mName;
	/**
	 * Stays false in this class and is only passed on to the adapter.
	 */
	protected boolean mIsFavorite;
	protected String mPlaylistName = "";

	private IntentFilter mBroadcastFilterUpdate = new IntentFilter("ACTION_UPDATE_PLAYING_ROW");
	/**
	 * Redraws the rows when the playing song changes, so the playing icon follows it.
	 */
	private BroadcastReceiver mOnResponceRequestUpdate = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	public static SongsMedia createInstance(int playlistId, String playlistName) {
		SongsMedia frag = new SongsMedia();
		Bundle bundle = new Bundle();
		bundle.putInt("EXTRA_PLAYLIST_ID", playlistId);
		bundle.putString("EXTRA_PLAYLIST_NAME", playlistName);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not retained, so the fragment is rebuilt with its arguments and registers its receiver
		// again.
		setRetainInstance(false);

		Bundle args = getArguments();
		if(args != null) {
			mId = args.getInt("EXTRA_PLAYLIST_ID");
			mName = args.getString("EXTRA_PLAYLIST_NAME");
		}
		// Registered on the activity in onCreate and removed in onDestroy. The pair must stay
		// balanced, or the receiver outlives the fragment or is unregistered twice.
		getActivity().registerReceiver(mOnResponceRequestUpdate, mBroadcastFilterUpdate);
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mOnResponceRequestUpdate);
		super.onDestroy();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = R.layout.fragment_list;
		// 1, 2 or 3 picks a grid with one more column than the setting; anything else is a list.
		mLayoutPosition = MySettings.layoutMusic;
		switch(mLayoutPosition) {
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
		// The layout is inflated before initList, which needs grid and starts the loader.
		View rootView = inflater.inflate(layout, container, false);
		grid = (AbsListView) rootView.findViewById(R.id.grid);
		initList(layout != R.layout.fragment_list);
		return rootView;
	}

	protected void initList(boolean isGrid) {
		String[] uiBindFrom = {MediaStore.Audio.Media.TITLE};
		int[] uiBindTo = { R.id.title };
		mAdapter = new MusicCursorAdapter(getActivity(), uiBindFrom, uiBindTo, mIsFavorite, mPlaylistName, isGrid);
		// Typed filter text runs a fresh query through getNames, off the loader.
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
		// Lets typed text drive the adapter's filter.
		grid.setTextFilterEnabled(true);

		// restartLoader drops the loader of the previous list, so a new type never shows old rows.
		getActivity().getLoaderManager().restartLoader(LOADER_ID, null, this);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In selection mode a tap toggles the row and starts no playback.
				if(mAdapter.isSelectedMode()) {
					mAdapter.setSelectedRowOnClick(view);
				} else {
					// The whole list goes to the player; runPlayer starts it at the clicked song.
					Cursor cursor = (Cursor) parent.getItemAtPosition(position);
					ArrayList<Track> list = new ArrayList<Track>();
					// Every row is read because the projection is null and so returns all columns,
					// including the ones looked up by name here.
					if(cursor != null && cursor.moveToFirst()) {
						do {
							Track track = new Track();
							track.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
							track.setName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
							track.setArtistName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
							track.setAlbumId(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
							// The media store gives duration in milliseconds; 215500 becomes "215"
							// seconds.
							track.setDuration(String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) / 1000));
							track.setStreamUrl(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
							track.setMime(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
							list.add(track);
						} while(cursor.moveToNext());
						// The list is built from the first row, so the clicked position is also
						// the song's index in it.
						runPlayer(list, position);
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

	/**
	 * Genres keep their songs in the genre's members table; every other list reads the audio table.
	 */
	private Uri getUri() {
		// mName must be the numeric genre id here; Long.parseLong throws on anything else.
		if(mId == 3) {
			return MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(mName));
		}
		return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	}

	/**
	 * The selection of the list type; its arguments come from getSelectionArgs.
	 */
	private String getSelection() {
		// An artist, album or genre page lists its music only, like the artist and album lists.
		switch(mId) {
		// Each "?" below is matched by one entry from getSelectionArgs: types 1 and 2 take mName,
		// and type 6 takes "Recorder".
		case 1:
			return MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.ARTIST_ID + " = ?";
		case 2:
			return MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.ALBUM_ID + " = ?";
		case 4:
			return MediaStore.Audio.Media.IS_RINGTONE + " != 0";
		case 5:
			return MediaStore.Audio.Media.IS_ALARM + " != 0";
		case 6:
			return MediaStore.Audio.Media.ALBUM + " = ?";
		// Types 0 and 3, and any unknown value, list all music. For a genre the URI already limits
		// the rows to its members.
		default:
			return MediaStore.Audio.Media.IS_MUSIC + " != 0";
		}
	}

	private String[] getSelectionArgs() {
		switch(mId) {
		case 1:
		case 2:
			return new String[]{mName};
		case 6:
			return new String[]{"Recorder"};
		default:
			return null;
		}
	}

	/*
	 * Songs of this list whose title contains the given text.
	 */
	protected Cursor getNames(String partialName) {
		Log.i("getNames", "" + partialName);
		// The title match is added last, so its argument must come after any argument of the base
		// selection.
		String filter = getSelection() + " AND " + MediaStore.Audio.Media.TITLE + " LIKE ?";
		// For example, mId 2, mName "17" and text "love" give the args {"17", "%love%"}. With mId
		// 4 the only arg is "%love%".
		String[] selArg = {"%" + partialName + "%"};
		String[] args = getSelectionArgs();
		if(args != null) {
			selArg = new String[]{args[0], "%" + partialName + "%"};
		}
		// Returns all columns in the same sort order the loader uses.
		return getActivity().getContentResolver().query(getUri(), null, filter, selArg, getSortMusic());
	}

	@Override
	protected Loader<Cursor> getCursorLoader(int id, Bundle args) {
		Log.i("getCursorLoader", mId + "\t" + mName);
		// Same source, selection and order as getNames minus the title match, so the filter
		// narrows exactly the loaded list.
		return new CursorLoader(getActivity(), getUri(), null, getSelection(), getSelectionArgs(), getSortMusic());
	}
}
