/*
 * Shows a cursor of MediaStore file rows with title, size, a type-dependent thumbnail and a menu
 * button, and opens MenuFileActivity for the tapped file. bindView reads id, title, path, MIME
 * type and size from the cursor. It derives the file extension from the path and passes it with
 * the MIME type to MyImageUtil.setThumbDocument. It then tags the row with (id, path) and hands
 * the id and row to the base class's setSelected. The adapter itself handles menu-button clicks
 * and forwards the favourite flag, playlist name and media type it was built with.
 */
package com.telrilio.mymediapro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.submenu.MenuFileActivity;
import com.telrilio.mymediapro.util.MyImageUtil;
import com.telrilio.mymediapro.util.MyUtils;

public class FilesCursorAdapter extends MultiplySelectableCursorAdapter implements View.OnClickListener {

	/**
	 * Layout resource id that newView inflates for each new row.
	 */
	private int row;
	protected Activity ctx;
	protected LayoutInflater mInflater;
	protected MyImageUtil mMyImageUtil;
	/**
	 * Media type given to the constructor; it goes to the base class and is also sent to the menu
	 * screen as EXTRA_TYPE.
	 */
	private MediaType mType;

	public FilesCursorAdapter(Activity ctx, int layout, Cursor c, String[] from, int[] to, boolean isFromFavorite, String playlistName, MediaType type) {
		super(ctx, layout, type, from, to, 0, isFromFavorite, playlistName);
		this.row = layout;
		this.ctx = ctx;
		this.mType = type;
		mInflater = LayoutInflater.from(ctx);
		mMyImageUtil = MyApp.getInstance().getMyImageUtil();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(row, null);
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		super.bindView(row, context, cursor);

		ImageButton menuToggleButton = (ImageButton) row.findViewById(R.id.menuButton);
		menuToggleButton.setImageResource(MyTheme.menu);

		TextView songText = (TextView) row.findViewById(R.id.title);
		TextView timeText = (TextView) row.findViewById(R.id.time);
		TextView typeText = (TextView) row.findViewById(R.id.type);

		// These columns are looked up by MediaStore.Files names, so the cursor's projection must
		// include _ID, TITLE, DATA, MIME_TYPE and SIZE.
		String id = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
		String trackName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE));
		final String trackPath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
		String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
		Long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));

		songText.setText(trackName);
		songText.setTextColor(MyTheme.currentColor);
		menuToggleButton.setTag(id);
		menuToggleButton.setOnClickListener(this);
		// The size is read with getLong and shown as text formatted by MyUtils.getFileSizeString.
		timeText.setText(MyUtils.getFileSizeString(size));

		// The extension is everything after the last dot; for example, "/sdcard/a/report.pdf"
		// gives "pdf". A path with no dot yields the whole path, because lastIndexOf returns -1
		// and substring then starts at 0. A null path throws inside the try and leaves ext empty.
		String ext = "";
		try {
			ext = trackPath.substring(trackPath.lastIndexOf(".") + 1, trackPath.length());
		} catch (Exception e) {
			// no usable path; keep the empty extension
		}

		ImageView imageTypeView = (ImageView) row.findViewById(R.id.image);
		ImageView imageView = (ImageView) row.findViewById(R.id.thumbs);

		// Prefixing "" turns a null MIME type into the string "null" instead of passing null.
		mMyImageUtil.setThumbDocument(imageTypeView, imageView, ext, typeText, "" + mimeType, trackPath);

		// The row tag holds the id and path; setSelected then lets the base class style the row
		// for this id.
		row.setTag(Pair.create(id, trackPath));
		setSelected(id, row);
	}

	@Override
	public void onClick(View v) {
		// Only the menu button is wired to this listener, and its tag is the MediaStore id string
		// set in bindView.
		if (v.getId() == R.id.menuButton) {
			final String fileId = (String) v.getTag();
			ctx.startActivity(new Intent(ctx, MenuFileActivity.class).putExtra("EXTRA_TRACK", fileId)
					.putExtra("EXTRA_IS_FAVORITE", mIsFromFavorite).putExtra("EXTRA_PLAYLIST_NAME", mPlaylistName).putExtra("EXTRA_TYPE", mType));
		}
	}

}
