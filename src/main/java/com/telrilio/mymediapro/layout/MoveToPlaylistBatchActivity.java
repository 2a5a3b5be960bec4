/*
 * Lets the user pick a playlist and adds a batch of tracks, passed in the launching intent, to it.
 * Playlists come from the provider through a cursor loader into a list. Tapping a row, or OK with
 * an empty name, hands the track list and media type to MySql.addToPlaylistBatch on a worker
 * thread, and a handler then posts the toast and finish back to the main thread. A new playlist
 * can be made through MakePlaylistActivity: its name is written to the database off the main
 * thread, and the loader is then restarted so the new row shows.
 */
package com.telrilio.mymediapro.layout;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.db.MySql;

import java.util.ArrayList;

public class MoveToPlaylistBatchActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	/**
	 * Request code that ties the MakePlaylistActivity result back to onActivityResult.
	 */
	protected static final int REQUEST_CREATE_PLAYLIST = 33430;
	private ArrayList<String> trackList;
	private ListView list;
	protected CustomCursorAdapter adapter;
	/**
	 * Created on the main thread, so posting to it moves worker-thread results back to the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	private ImageView mNew;
	private LinearLayout mPrompt;
	/**
	 * Value of the EXTRA_TYPE extra, forwarded unchanged to the batch insert; it is null if the
	 * extra is absent.
	 */
	private String mMediaType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call comes before
		// super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		trackList = getIntent().getStringArrayListExtra("EXTRA_TRACK");
		if (trackList == null) {
			finish();
		}
		mMediaType = getIntent().getStringExtra("EXTRA_TYPE");
		setContentView(R.layout.activity_move_to_playlist);
		list = (ListView) findViewById(R.id.grid);
		mPrompt = (LinearLayout) findViewById(R.id.promptSec);
		Button cancel = (Button) findViewById(R.id.cancel);
		Button ok = (Button) findViewById(R.id.ok);
		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);
		mNew = (ImageView) findViewById(R.id.newButton);
		mNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MoveToPlaylistBatchActivity.this, MakePlaylistActivity.class);
				startActivityForResult(intent, REQUEST_CREATE_PLAYLIST);
			}
		});
		initList();
	}

	private void initList() {

		String[] uiBindFrom = { "playlist_name" };
		int[] uiBindTo = { R.id.title };
		// Starts with no cursor; onLoadFinished supplies one once the playlist query completes,
		// and the playlist_name column is bound to each row's title.
		adapter = new CustomCursorAdapter(this, R.layout.row_add_to_playlist, null, uiBindFrom, uiBindTo, 0);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				if (cursor != null) {
					// The item at the tapped position is the cursor moved to that row, so the name
					// read here belongs to the tapped playlist.
					final String playlistName = cursor.getString(cursor.getColumnIndex("playlist_name"));
					addToFavorite(playlistName);
				}
			}
		});
		// initialize the loader
		getLoaderManager().initLoader(12345, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries every column of every playlist row, with no filter and no sort order.
		return new CursorLoader(this, MyProvider.PLAYLIST_URI, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (adapter != null && cursor != null) {
			adapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			// Dropping the cursor stops the adapter from reading a cursor that the loader is
			// releasing.
			adapter.swapCursor(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == REQUEST_CREATE_PLAYLIST) {
			final String name = data.getStringExtra("EXTRA_ALBUM_TITLE");
			final Context activity = this;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The database write runs on this worker thread, and only the boolean result
					// crosses back through the handler.
					final boolean result = MySql.createPlaylist(getApplicationContext(), name);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (result) {
								// Restarting with the same id reruns the query, so the new
								// playlist appears in the list.
								getLoaderManager().restartLoader(12345, null, MoveToPlaylistBatchActivity.this);
							} else {
								Toast.makeText(activity, R.string.playlist_created_fail, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}).start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;
		case R.id.ok:
			// OK passes an empty playlist name; addToPlaylistBatch decides how that name is
			// handled.
			addToFavorite("");
			break;
		}
	}

	private void addToFavorite(final String playlistName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Returns how many tracks were added; for example, 3 gives a toast reading "3 "
				// followed by the added_in_playlist_batch string.
				final int count = MySql.addToPlaylistBatch(getApplicationContext(), trackList, playlistName, mMediaType);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (count > 0) {
							Toast.makeText(MoveToPlaylistBatchActivity.this, count + " " + getResources().getString(R.string.added_in_playlist_batch),
									Toast.LENGTH_SHORT).show();
						}
						// Runs whether or not any track was added, so the screen closes after
						// every attempt.
						finish();
					}
				});
			}
		}).start();
	}

	protected class CustomCursorAdapter extends SimpleCursorAdapter {
		public CustomCursorAdapter(Context context, int row, Cursor c, String[] uiBindFrom, int[] uiBindTo, int flags) {
			super(context, row, c, uiBindFrom, uiBindTo, flags);
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(row, null);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			TextView title = (TextView) view.findViewById(R.id.title);
			// Tints each title with the theme colour as it is at bind time.
			title.setTextColor(MyTheme.currentColor);
		}
	}
}
