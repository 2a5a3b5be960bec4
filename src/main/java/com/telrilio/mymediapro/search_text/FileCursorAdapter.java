/*
 * Lets SimpleCursorAdapter copy the mapped columns into each row, then also fills the size view
 * with the row's SIZE column formatted as readable text.
 */
package com.telrilio.mymediapro.search_text;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.util.MyUtils;

/**
 * CursorAdapter for displaying files together with their sizes.
 */
public class FileCursorAdapter extends SimpleCursorAdapter {

    protected LayoutInflater mInflater;
    private int row;
    private Context mContext;

    public FileCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        // Call superclass constructor
        super(context, layout, c, from, to, 0);
        row = layout;
        mContext = context;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        TextView sizeTextView = (TextView) view.findViewById(R.id.size);
        // The SIZE column must be in the cursor's projection; it is looked up by name for each row
        // bound.
        Long size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
        sizeTextView.setText(MyUtils.getFileSizeString(size));
    }
}
