/*
 * Lists every playlist from the provider and moves the batch on the user's choice. The loader
 * callbacks keep the adapter's cursor in step with the playlist query, and after a new playlist is
 * made, restartLoader queries again so it appears. Database writes run on plain threads and report
 * back through the main-thread handler. Only a successful move sets RESULT_OK; a failed move or
 * cancel finishes without one.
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
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.db.MySql;

/**
 * Moves the favourites selected on the favourites page to another playlist. Extras: "ids" the
 * comma-joined track ids, "type" a MediaType name, "size" the count as a String. Picking a row
 * moves them into that playlist, OK moves them out of any playlist (""). The "new" button asks
 * MakePlaylistActivity for a name and creates the playlist here.
 */
public class MoveToOtherPlaylistBatchActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	protected static final int REQUEST_CREATE_PLAYLIST = 33430;
	private static final int LOADER_ID = 12346;
	private String mIds;
	private String mType;
	private SimpleCursorAdapter adapter;
	/**
	 * Created with the activity on the main thread, so the posted results run where views and
	 * finish may be used.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// mIds and mType are passed unchanged to MySql.moveToPlaylistBatch and are not parsed
		// here.
		mIds = getIntent().getStringExtra("ids");
		mType = getIntent().getStringExtra("type");
		String size = getIntent().getStringExtra("size");
		setContentView(R.layout.activity_move_to_other_playlist);
		TextView title = (TextView) findViewById(R.id.title);
		// size only labels the title; a batch of three shows the title text followed by " (3)".
		title.setText(getString(R.string.move_to_playlist) + " (" + size + ")");
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.newButton).setOnClickListener(this);
		ListView list = (ListView) findViewById(R.id.grid);
		adapter = new SimpleCursorAdapter(this, R.layout.row_add_to_playlist, null, new String[] { "playlist_name" },
				new int[] { R.id.title }, 0);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				if (cursor != null) {
					// The cursor from the adapter is positioned at the clicked row, so the name
					// read belongs to that playlist. The move is keyed by name, not by row id.
					move(cursor.getString(cursor.getColumnIndex("playlist_name")));
				}
			}
		});
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// All columns, no filter and the provider's default order. The adapter shows playlist_name
		// and, as a CursorAdapter, also needs an _id column.
		return new CursorLoader(this, MyProvider.PLAYLIST_URI, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null) {
			// swapCursor does not close the old cursor; the loader owns and closes it.
			adapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the cursor before the loader closes it, so the list never reads a closed
		// cursor.
		adapter.swapCursor(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;
		case R.id.ok:
			move("");
			break;
		case R.id.newButton:
			startActivityForResult(new Intent(this, MakePlaylistActivity.class), REQUEST_CREATE_PLAYLIST);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == REQUEST_CREATE_PLAYLIST && data != null) {
			final String name = data.getStringExtra("EXTRA_ALBUM_TITLE");
			final Context ctx = getApplicationContext();
			// createPlaylist runs off the main thread. On success the loader restarts so the new
			// playlist shows up as a row to pick; the batch is not moved into it automatically.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean result = MySql.createPlaylist(ctx, name);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (result) {
								getLoaderManager().restartLoader(LOADER_ID, null, MoveToOtherPlaylistBatchActivity.this);
							} else {
								Toast.makeText(MoveToOtherPlaylistBatchActivity.this, R.string.playlist_created_fail, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}).start();
		}
	}

	private void move(final String playlistName) {
		final Context ctx = getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean moved = MySql.moveToPlaylistBatch(ctx, mIds, mType, playlistName);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (moved) {
							Toast.makeText(MoveToOtherPlaylistBatchActivity.this, R.string.moved_to_playlist, Toast.LENGTH_SHORT).show();
							// RESULT_OK is set only on success. finish runs either way, so a
							// failed move closes with no message and no result.
							setResult(RESULT_OK);
						}
						finish();
					}
				});
			}
		}).start();
	}
}
