/*
 * The buttons open a dialog or close the screen. A dialog's OK wraps one MySql call in a Task and
 * hands it to runAndFinish. That method runs it on a new thread, then posts the result back
 * through mHandler, where the broadcast, the result code and finish or a toast happen on the main
 * thread. The screen holds no state beyond the playlist name taken from the intent.
 */
package com.telrilio.mymediapro.submenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.db.MySql;

/**
 * Actions on one favourites playlist: rename it, or delete it with or without its items.
 * Extras: EXTRA_PLAYLIST_NAME and EXTRA_TYPE (a MediaType name, as a String). The MySql calls
 * behind these actions send no broadcast, so this screen sends ACTION_UPDATE_MAIN_FAVORITE
 * itself after a change, which reloads the favourites page.
 */
public class ActionFavoriteActivity extends Activity implements View.OnClickListener {

	private String mPlaylistName;
	/**
	 * Created while the activity is constructed, so it is bound to the main looper, and posts from
	 * the worker run on the UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mPlaylistName = getIntent().getStringExtra("EXTRA_PLAYLIST_NAME");
		setContentView(R.layout.activity_favorite_action);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(mPlaylistName);
		findViewById(R.id.rename).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rename:
			showRename();
			break;
		case R.id.delete:
			showDelete();
			break;
		case R.id.close:
			finish();
			break;
		}
	}

	private void showRename() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_title, null);
		final EditText titleEdit = (EditText) view.findViewById(R.id.titleEdit);
		titleEdit.setText(mPlaylistName);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_edit_playlist);
		builder.setMessage(R.string.dialog_edit_playlist_name);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String name = titleEdit.getText().toString().trim();
				// A blank or space-only name stops here with a toast; the dialog has already
				// closed, and nothing changes.
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(ActionFavoriteActivity.this, R.string.msg_cannot_edit_empty_filed, Toast.LENGTH_SHORT).show();
					return;
				}
				// The worker gets the application context, which lives as long as the process,
				// rather than this activity.
				final Context ctx = getApplicationContext();
				runAndFinish(R.string.cannot_rename_file, new Task() {
					@Override
					public boolean run() {
						return MySql.renamePlaylist(ctx, mPlaylistName, name);
					}
				});
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	private void showDelete() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_remove_playlist, null);
		final CheckBox removeItems = (CheckBox) view.findViewById(R.id.checkboxIsRemoveItems);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_remove_message_playlist);
		builder.setMessage(getString(R.string.dialog_delete_playlist_body) + " " + mPlaylistName + " ?");
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The checkbox is read on the main thread, before the worker starts.
				final boolean withItems = removeItems.isChecked();
				final Context ctx = getApplicationContext();
				runAndFinish(R.string.dialog_has_been_deleted_fail, new Task() {
					@Override
					public boolean run() {
						if (withItems) {
							return MySql.removePlaylist(ctx, mPlaylistName);
						}
						return MySql.removePlaylistWithoutElements(ctx, mPlaylistName);
					}
				});
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * Returns the success flag of the MySql call it wraps.
	 */
	private interface Task {
		boolean run();
	}

	/**
	 * Runs the database change off the main thread, then broadcasts, and closes on success. A
	 * failure shows a toast and keeps the screen open.
	 */
	private void runAndFinish(final int failMsg, final Task task) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread; only the posted block below touches views.
				final boolean result = task.run();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Sent in both cases: deleting an empty playlist removes it but reports
						// false, as no favourite row changes.
						sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FAVORITE"));
						if (result) {
							// RESULT_OK reaches the caller only on success; a failure leaves the
							// screen open for another try.
							setResult(RESULT_OK);
							finish();
						} else {
							Toast.makeText(ActionFavoriteActivity.this, failMsg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
}
