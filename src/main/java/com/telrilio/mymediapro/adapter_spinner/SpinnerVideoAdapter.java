/*
 * Shows video folders in a spinner as a folder name with a video count. getView and
 * getDropDownView both call getCustomView with their own text layout. It inflates a fresh row and
 * fills it from the AlbumsModel at that position.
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

public class SpinnerVideoAdapter extends ArrayAdapter<AlbumsModel> {

    /**
     * Also passed to the ArrayAdapter constructor; the dropdown uses its own layout below.
     */
    private static int sLayout = R.layout.row_spinner_text;
    private static int sLayouDropdown = R.layout.row_spinner_text_dropdown;
    private LayoutInflater inflater;
    private Context activity;

	public SpinnerVideoAdapter(Context ctx, ArrayList<AlbumsModel> dataArr) {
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

        // folder name
        text.setText(item.name);

		// hide video count for all videos
        if(position == 0) {
            // Only the first entry hides its count, and the early return means its item.count is
            // never shown.
            count.setVisibility(View.GONE);
            return row;
        }

        // folder video count
        count.setVisibility(View.VISIBLE);
		// Later entries show the count as plain digits, for example 37 as "37".
		count.setText(String.valueOf(item.count));
		
		return row;
	}

}
