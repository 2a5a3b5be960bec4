/*
 * Shows album rows, in list or grid layout, from a cursor: SimpleCursorAdapter binds the mapped
 * columns, then bindView adds a 1-based row number, the theme title color and cover art loaded
 * from the artist and album_id columns.
 */
package com.telrilio.mymediapro.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.util.MyImageUtil;

public class MusicAlbumCursorAdapter extends SimpleCursorAdapter {
	protected LayoutInflater mInflater;
	private final boolean isGrid;
	private final MyImageUtil mMyImageUtil;
	private int row;
	private Context ctx;
	
	public MusicAlbumCursorAdapter(Context context, int row, Cursor c, String[] from, int[] to, boolean isGrid) {
		super(context, row, c, from,to, 0);
		this.row = row;
		this.ctx = context;
		this.isGrid = isGrid;
		// In grid mode the layout passed in is replaced, so newView always inflates the shared
		// album/artist grid row.
		if(isGrid) {
			this.row = R.layout.row_music_album_artist_grid;
		}
		mMyImageUtil = MyApp.getInstance().getMyImageUtil();

		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(row, null);
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		super.bindView(row, context, cursor);
		TextView number = (TextView) row.findViewById(R.id.number);
		// The cursor position is 0-based, so the first row shows "1".
		number.setText(String.valueOf(cursor.getPosition() + 1));
		TextView title = (TextView) row.findViewById(R.id.title);
		title.setTextColor(MyTheme.currentColor);
		String artistName = cursor.getString(cursor.getColumnIndex("artist"));
		String albumId = cursor.getString(cursor.getColumnIndex("album_id"));
		ImageView image = (ImageView) row.findViewById(R.id.image);
		mMyImageUtil.loadImageLocalAudio(artistName, albumId, image);
	}
}
