/*
 * Shows folder categories in a spinner with an icon for each position. getView and getDropDownView
 * share getCustomView, which inflates a new row on each call from the closed or the dropdown
 * layout.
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

public class SpinnerFolderAdapter extends ArrayAdapter<String> {

    private static int sLayout = R.layout.row_spinner_image;
    private static int sLayouDropdown = R.layout.row_spinner_image_dropdown;
    private LayoutInflater inflater;
    private Context activity;

	/**
	 * The array order must follow the switch in getCustomView: music, video, image, file, empty,
	 * then hidden.
	 */
	public SpinnerFolderAdapter(Context ctx, String[] dataArr) {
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
		
		// getItem reads the array entry at the same index that picks the icon, so text and icon
		// stay paired.
		text.setText(getItem(position));
		
		// Positions 0 to 5 each set one icon, with position 5 using the bookmark icon. Later
		// positions keep the layout's default image.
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
			case 5: // hidden file
				image.setImageResource(R.drawable.ic_bookmark);
				break;
            default:
                break;
		}


		return row;
	}

}
