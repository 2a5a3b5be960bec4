/*
 * Shows a list of strings in a spinner, each row with an icon chosen by its position rather than
 * by its text. getView and getDropDownView both call getCustomView and differ only in the layout
 * they pass. Each call inflates a fresh row, and convertView is not reused.
 */
package com.telrilio.mymediapro.adapter_spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrilio.mymediapro.R;

public class SpinnerFavoriteAdapter extends ArrayAdapter<String> {

    /**
     * Also handed to the ArrayAdapter constructor as the item layout.
     */
    private static int sLayout = R.layout.row_spinner_image;
    private static int sLayouDropdown = R.layout.row_spinner_image_dropdown;
    private LayoutInflater inflater;
    private Context activity;

	public SpinnerFavoriteAdapter(Context ctx, String[] dataArr) {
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
        ImageView image = (ImageView) row.findViewById(R.id.image);
		
		text.setText(getItem(position));
		
		// Positions 0 to 4 map to song, video, photo, file and empty-file icons. From position 5
		// on, the row keeps whatever image the layout defines, so the order of the array must
		// match.
		switch (position) {
			case 0: // music
				image.setImageResource(R.drawable.ic_song);
				break;
			case 1: // video
				image.setImageResource(R.drawable.ic_video);
				break;
			case 2: // image
				image.setImageResource(R.drawable.ic_photos);
				break;
			case 3: // file
				image.setImageResource(R.drawable.ic_files);
				break;
			case 4: // file
				image.setImageResource(R.drawable.ic_file_empty);
				break;
            default:
                break;
		}


		return row;
	}
}
