/*
 * Shows image albums in a spinner as a name with an optional item count. Each call to getView or
 * getDropDownView inflates a fresh text-only row from its own layout. It then fills the row from
 * the AlbumsModel at that position.
 */
package com.telrilio.mymediapro.adapter_spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.model.AlbumsModel;

import java.util.ArrayList;

public class SpinnerImageAdapter extends ArrayAdapter<AlbumsModel> {

    private static int sLayout = R.layout.row_spinner_text;
    private static int sLayouDropdown = R.layout.row_spinner_text_dropdown;
    private LayoutInflater inflater;
    private Context activity;

	public SpinnerImageAdapter(Context ctx, ArrayList<AlbumsModel> dataArr) {
		super(ctx, sLayout, dataArr);
        activity = ctx;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	// dropdown layout
	@Override
	public View getDropDownView(int position, View convertView,	ViewGroup parent) {
		return getCustomView(sLayouDropdown, position, convertView, parent);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(sLayout, position, convertView, parent);
    }

	public View getCustomView(int layout, int position, View convertView, ViewGroup parent) {

        View row = inflater.inflate(layout, parent, false);
		TextView text = (TextView) row.findViewById(R.id.text);
        TextView count = (TextView) row.findViewById(R.id.count);


        AlbumsModel item = getItem(position);

        // total songs and album
        text.setText(item.name);

		// hide song count for all songs and favorite songs
        if(position == 0 || position == 1) {
            // The early return skips the count text, so item.count is never read for the first two
            // entries.
            count.setVisibility(View.GONE);
            return row;
        }

        // album song count
        count.setVisibility(View.VISIBLE);
		// From position 2 on, the count is made visible and shown as plain digits, for example 12
		// as "12".
		count.setText(String.valueOf(item.count));
		
		return row;
	}

}
