/*
 * Shows the player's current playlist, titled with the selected track's name and scrolled to that
 * track's row. Tapping a row sends a skip_to command to MyPlayerService with that row's index,
 * then closes the screen. A receiver is registered in onCreate and unregistered in onDestroy. On
 * each ACTION_UPDATE_PLAYING_ROW broadcast it reads the playlist again and refreshes the title,
 * the scroll position and the rows.
 */
package com.telrilio.mymediapro.layout;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter.TracksListAdapter;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.model.Track;
import com.telrilio.mymediapro.player_music.MyPlayerService;
import com.telrilio.mymediapro.player_music.MyPlaylist;

public class TracksListActivity extends Activity {
	protected static final String TAG = "ListTracksActivity";
	protected TextView mTitle, mClose;
	protected ListView mList;
	protected ArrayAdapter<Track> adapter;
	/**
	 * Index of the selected track; set in onCreate and updated on each broadcast.
	 */
	protected int position;
	/**
	 * The only action the receiver is registered for.
	 */
	protected IntentFilter mBroadcastFilter = new IntentFilter("ACTION_UPDATE_PLAYING_ROW");

	@Override
	protected void onDestroy() {
		unregisterReceiver(mOnResponceRequest);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tracks_list);

		// listen to playing track
		registerReceiver(mOnResponceRequest, mBroadcastFilter);

		// collect datas
		MyPlaylist pl = MyApp.getInstance().getPlayerEngine().getPlaylist();
		// With no playlist or no selected track there is nothing to show, so the activity closes
		// without building its views.
		if (pl == null) {
			finish();
		} else {
			Track track = pl.getSelectedTrack();
			if (track == null) {
				finish();
			} else {
				position = pl.getSelectedIndex();
				// populate ui
				mTitle = (TextView) findViewById(R.id.title);
				mTitle.setBackgroundColor(MyTheme.currentColor);

				mTitle.setText(track.getName());

				mList = (ListView) findViewById(R.id.list);

				mClose = (TextView) findViewById(R.id.close);
				mClose.setTextColor(MyTheme.currentColor);
				mClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

				adapter = new TracksListAdapter(this);
				// Rows are added in the order of getPlaylistCopy, so a list position matches the
				// playlist index that skip_to receives.
				for (Track _track : pl.getPlaylistCopy()) {
					adapter.add(_track);
				}

				mList.setAdapter(adapter);
				mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The row position is sent as the playlist index; for example, tapping the
						// third row sends 2.
						startService(new Intent(TracksListActivity.this, MyPlayerService.class).setAction("com.telrilio.mymediapro.player.skip_to")
								.putExtra("EXTRA_INDEX", position));
						finish();
					}
				});
				mList.setSelection(position);
			}
		}
	}

	protected BroadcastReceiver mOnResponceRequest = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive");
			MyPlaylist pl = MyApp.getInstance().getPlayerEngine().getPlaylist();
			// If the playlist or its selection is gone, the refresh is skipped and the last shown
			// state stays.
			if (pl != null && pl.getSelectedTrack() != null) {
				position = pl.getSelectedIndex();
				mTitle.setText(pl.getSelectedTrack().getName());
				mList.setSelection(position);
				// Redraws the rows after the selection changes.
				adapter.notifyDataSetChanged();
			}
		}
	};
}
