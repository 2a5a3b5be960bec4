/*
 * Lists videos from the device MediaStore, either all of them or only those whose bucket display
 * name equals the chosen album, in a list or grid layout picked from settings. onCreate reads the
 * arguments from createInstance and registers a broadcast receiver that onDestroy removes.
 * onCreateView inflates the layout and calls initList, which wires the cursor adapter, title
 * filtering through getNames, the cursor loader through getCursorLoader and the click handlers. A
 * tap either pauses music and opens the built-in player with every row of the cursor, or hands the
 * single file to MyUtils.opeDocument.
 */
package com.telrilio.mymediapro.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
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
import com.telrilio.mymediapro.adapter.VideoCursorAdapter;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.base.DBFragment;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlayerService;
import com.telrilio.mymediapro.player_video.VideoPlayerActivity;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.ArrayList;

public class VideosMedia extends DBFragment {
	/**
	 * Loader id from the class-name hash; restartLoader in initList replaces any loader already
	 * under this id.
	 */
	protected static int LOADER_ID = "VideosMedia".hashCode();
	/**
	 * MainVideo passes the spinner position as the id, so position 0 lists every video and any
	 * other position filters by mName.
	 */
	private int mId , mTypePosition;
	private String mName;
	protected boolean mIsFavorite;

	private IntentFilter mBroadcastFilterUpdate = new IntentFilter("ACTION_UPDATE_PLAYING_ROW");
	/**
	 * Rebinding all visible rows on the update broadcast lets the row views change when the
	 * playing item changes.
	 */
	private BroadcastReceiver mOnResponceRequestUpdate = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	private int mLayoutPosition;
	
	/**
	 * Passed to the adapter; empty unless a subclass sets it.
	 */
	protected String mPlaylistName = "";
	
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; each instance registers once and unregisters
		// once.
		getActivity().unregisterReceiver(mOnResponceRequestUpdate);
		super.onDestroy();
	}
	/**
	 * Position and name go into the arguments bundle, so a recreated fragment reads the same
	 * values in onCreate.
	 */
	public static VideosMedia createInstance(int playlistId, String playlistName) {
		VideosMedia frag = new VideosMedia();
		Bundle bundle = new Bundle();
		bundle.putInt("EXTRA_PLAYLIST_ID", playlistId);
		bundle.putString("EXTRA_PLAYLIST_NAME", playlistName);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is not retained, so on recreation onCreate runs again, re-reading the
		// arguments and registering the receiver anew.
		setRetainInstance(false);

		Bundle args = getArguments();
		if(args != null) {
			mId = args.getInt("EXTRA_PLAYLIST_ID");
			mName = args.getString("EXTRA_PLAYLIST_NAME");
		}
		getActivity().registerReceiver(mOnResponceRequestUpdate, mBroadcastFilterUpdate);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = R.layout.fragment_list;
		// Setting values 1 to 3 pick the grid layouts; any other value, including 0, keeps the
		// list layout. Every layout must hold an AbsListView with id grid.
		mLayoutPosition = MySettings.layoutVideo;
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
        View rootView =  inflater.inflate(layout, container, false);
        grid = (AbsListView) rootView.findViewById(R.id.grid);
        initList();
        return rootView;
    }
	
	
	protected void initList() {
		String[] uiBindFrom = {MediaStore.Video.Media.TITLE};
		int[] uiBindTo = { R.id.title };
		// The adapter starts without a cursor and binds only the title column to R.id.title; rows
		// appear once the loader supplies data.
		mAdapter = new VideoCursorAdapter(getActivity(), R.layout.row_video, null, uiBindFrom, uiBindTo, mIsFavorite, mPlaylistName);
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				String partialItemName = null;
				// A null constraint is passed on as null rather than converted to text.
				if (constraint != null) {
					partialItemName = constraint.toString();
				}
				return getNames(partialItemName);
			}
		});

		grid.setAdapter(mAdapter);
		grid.setTextFilterEnabled(true);

		// Unlike initLoader, restartLoader always builds a new loader, so a page for another album
		// never receives the previous album's cursor.
		getActivity().getLoaderManager().restartLoader(LOADER_ID, null, this);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In selection mode a tap toggles the row's selection instead of opening the
				// video.
				if(mAdapter.isSelectedMode()) {
					mAdapter.setSelectedRowOnClick(view);
				}else {

					if(MySettings.isStopPlayingMusicWhenOpenVideo) {
						Log.i("isStopPlayingMusicWhenOpenVideo", "true");
						// The pause action is sent only when the service already exists, so a
						// stopped player is not started just to be paused.
						if(MyPlayerService.hasInstance()) {
							getActivity().startService(new Intent(getActivity(), MyPlayerService.class).setAction("com.telrilio.mymediapro.player.pause"));
						}
					}else {
						Log.i("isStopPlayingMusicWhenOpenVideo", "false");
					}

					// The item is the adapter's cursor itself, moved to the tapped row.
					Cursor cursor = (Cursor) parent.getItemAtPosition(position);
					if(BaseActivity.isBUiltInVideoViewer) {
						ArrayList<Track> list = new ArrayList<Track>();

						// Every row is copied, so the player gets the whole current list and
						// EXTRA_POSITION points at the tapped entry; for example, tapping row 3 of
						// 10 sends 10 tracks and position 3.
						if(cursor != null && cursor.moveToFirst()) {	
							do {
								String fullpath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
								String _id = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID));
								String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));

								String desc = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
								String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
								
								Track track = new Track();
								// The width and height columns are read only from API 16 on and
								// are stored as "w_h", for example "1920_1080".
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									int w = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
									int h = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));
									track.setAlbumId(w+"_"+h);
								}
								track.setId(_id);
		    					track.setName(title);
		    					track.setMime(mimeType);
		    					// The bucket (folder) name is carried in the artist field.
		    					track.setArtistName(desc);
		    					track.setStreamUrl(fullpath);
								list.add(track);
							}while(cursor.moveToNext());
						}

						startActivity(new Intent(getActivity(), VideoPlayerActivity.class).putParcelableArrayListExtra("EXTRA_VIDEOS", list).putExtra("EXTRA_POSITION", position));

					}else {
						// The external-viewer path uses only the tapped row's path, title and MIME
						// type.
						if(cursor != null) {
	    					String fullpath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
	    					String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
	    					String mime = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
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
				// Returning false reports the long press as not consumed.
				return false;
			}
		});
	}


	/*
	 * Queries videos whose title contains the given text, limited to the selected album if any
	 */
	protected Cursor getNames(String partialName) {
		Log.i("getNames", partialName);
		// The typed text is wrapped for a substring match; "cat" becomes "%cat%". When an album is
		// chosen, a second argument restricts the match to that bucket name.
		String filter = MediaStore.Video.Media.TITLE + " LIKE ?";
		String[] selArg = {"%" + partialName + "%"};
		if(mId != 0) {
			filter =  MediaStore.Video.Media.TITLE + " LIKE ? AND " + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?";
			selArg = new String[]{"%" + partialName + "%", mName};
		}
		return getActivity().getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
				null, 
				filter, 
				selArg, 
				getSortVideo());
	}

	@Override
	protected Loader<Cursor> getCursorLoader(int id, Bundle args) {
		// A null selection loads every video; a chosen album adds a bucket-name match. The null
		// projection returns all columns, which the click handler needs for DATA, _ID, MIME_TYPE,
		// WIDTH and HEIGHT.
		String selection = null;
		String[] selArg = null;
		if(mId != 0) {
			selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?";
			selArg = new String[]{mName};
		}
		Log.i("getCursorLoader", "" + selection);
		return new CursorLoader(
				getActivity(), 
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
				null, 
				selection, 
				selArg, 
				getSortVideo());
	}

	
	
}
