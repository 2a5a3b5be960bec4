/*
 * Binds rows of a folder-bookmark cursor with "type", "name" and "id" columns and lets the user
 * delete one after confirming. bindView chooses an icon from the type, shows the name, and tags
 * the row's menu button with the (type, id) pair. The one click listener shared by all rows reads
 * that pair and shows a confirmation dialog. On OK it calls MySql.removeFromBookmarkFolder with
 * that type and id on a new thread.
 */
package com.telrilio.mymediapro.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.model.Constant;

/**
 * Lists bookmarked folders and lets the user remove them.
 */
public class BookmarksFolderCursorAdapter extends SimpleCursorAdapter {

	/**
	 * Layout resource id inflated by newView for each new row.
	 */
	private int row;
	private Context ctx;
	private Handler mHandler;
	protected LayoutInflater mInflater;

	public BookmarksFolderCursorAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
		super(ctx, layout, c, from, to, 0);
		this.row = layout;
		this.ctx = ctx;
		mInflater = LayoutInflater.from(ctx);
		mHandler = new Handler();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(row, null);
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		super.bindView(row, context, cursor);

		ImageView image = (ImageView) row.findViewById(R.id.image);
		ImageButton menuButton = (ImageButton) row.findViewById(R.id.menuButton);
		TextView songText = (TextView) row.findViewById(R.id.title);

		songText.setTextColor(MyTheme.currentColor);

		String type = cursor.getString(cursor.getColumnIndex("type"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		// The id, not the displayed name, is the key used for deletion, so it is the value carried
		// to the click listener.
		String id = cursor.getString(cursor.getColumnIndex("id"));

		// Each known folder page name maps to its own icon, and an empty, null or unrecognised
		// type falls back to the launcher icon. Every row therefore gets an image set even when
		// its view is reused. For example, "FOLDER_VIDEO" shows ic_video, and any other string
		// shows ic_launcher.
		if (!TextUtils.isEmpty(type)) {
			if (Constant.Pages.FOLDER_MUSIC.name().equals(type)) {
				image.setImageResource(R.drawable.ic_song);
			} else if (Constant.Pages.FOLDER_VIDEO.name().equals(type)) {
				image.setImageResource(R.drawable.ic_video);
			} else if (Constant.Pages.FOLDER_IMAGE.name().equals(type)) {
				image.setImageResource(R.drawable.ic_photos);
			}
			else if (Constant.Pages.FOLDER_DOCUMENT.name().equals(type)) {
				image.setImageResource(R.drawable.ic_files);
			}
			else {
				image.setImageResource(R.drawable.ic_launcher);
			}
		}
		else {
			image.setImageResource(R.drawable.ic_launcher);
		}
 
		songText.setText(name);

		// The pair travels with the button so the listener shared by all rows knows which folder
		// bookmark to remove.
		menuButton.setTag(Pair.create(type, id));
		menuButton.setOnClickListener(mMenuListener);
	}

	private View.OnClickListener mMenuListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			@SuppressWarnings("unchecked")
			Pair<String, String> val = (Pair<String, String>) v.getTag();
			final String type = val.first;
			final String id = val.second;

			if (ctx != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				// The dialog text is the resource prefix followed by the value taken from the tag
				// and " ?".
				String msg = ctx.getString(R.string.remove_to_bookmark_msg) + id + " ?";

				builder.setTitle(R.string.remove_to_bookmark_title);
				builder.setMessage(msg);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The removal runs on a fresh thread so the dialog click does not wait on
						// the database call on the UI thread.
						new Thread(new Runnable() {

							@Override
							public void run() {
								MySql.removeFromBookmarkFolder(ctx, type, id);
								return;
							}
						}).start();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		};
	};

}
