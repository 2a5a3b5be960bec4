/*
 * Shows search results from a cursor whose title and MIME column names are given at construction.
 * Both the list view (through bindView) and the drop-down view go through the private getView,
 * which writes the title and picks an icon from the MIME type prefix.
 */
package com.telrilio.mymediapro.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telrilio.mymediapro.R;

public class SearchCursorAdapter extends SimpleCursorAdapter {
	protected Context ctx;
	protected LayoutInflater mInflater;
	private String mTitleColumn;
	private String mMimeColumn;
	private int mLayout;
	
	/**
	 * titleColumn and mimeColumn are column names, not column indexes.
	 */
	public SearchCursorAdapter(Context context, int currentType, int row, Cursor c, String[] from, int[] to,String titleColumn, String mimeColumn) {
		// The layout is kept so newView and the drop-down view inflate the same row.
		super(context, row, c, from,to, 0);
		mLayout = row;
		ctx = context;
		mInflater = LayoutInflater.from(context);
		mTitleColumn = titleColumn;
		mMimeColumn = mimeColumn;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(mLayout, null);
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		super.bindView(row, context, cursor);
		// Runs after the base binding, so its title text replaces whatever the from/to mapping put
		// in R.id.title.
		getView(row, cursor);
	}
	
	private View getView(View row, Cursor cursor) {
		TextView title = (TextView) row.findViewById(R.id.title);
		ImageView image = (ImageView) row.findViewById(R.id.image);
		String name = cursor.getString(cursor.getColumnIndex(mTitleColumn));
		String mimeType = cursor.getString(cursor.getColumnIndex(mMimeColumn));
		
		title.setText(name);
		
		// Icon by MIME prefix: "video/mp4" gets the video icon, "audio/mpeg" the song icon,
		// "image/png" the photos icon, any other prefix the generic file icon, and a null or empty
		// type the empty-file icon.
		if(!TextUtils.isEmpty(mimeType)) {
			if(mimeType.startsWith("video/")) {
				image.setImageResource(R.drawable.ic_video);
			} else if(mimeType.startsWith("audio/")) {
				image.setImageResource(R.drawable.ic_song);
			} else if(mimeType.startsWith("image/")) {
				image.setImageResource(R.drawable.ic_photos);
			} else {
				image.setImageResource(R.drawable.ic_files);
			}
		} else {
			image.setImageResource(R.drawable.ic_file_empty);
		}
		
		return row;
	}
	
	@Override
	public View getDropDownView (int position, View convertView, ViewGroup parent) {
		// A recycled drop-down row is reused when given; CursorAdapter.getItem moves the cursor to
		// this position and returns it, so getView reads the right row.
		return getView((convertView == null) ? mInflater.inflate(mLayout, parent, false) : convertView, (Cursor) getItem(position));
		
	}
}
