/*
 * Shows search categories in a spinner, each row with an icon chosen by position. getView and
 * getDropDownView both run getCustomView with their own layout. Each call inflates a new row
 * rather than reusing convertView.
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

public class SpinnerSearchAdapter extends ArrayAdapter<String> {

    private static int sLayout = R.layout.row_spinner_image;
    private static int sLayouDropdown = R.layout.row_spinner_image_dropdown;
    private LayoutInflater inflater;
    private Context activity;

	/**
	 * Entries in dataArr are shown in order, so index 0 must be music and index 7 must be web for
	 * the icons to match.
	 */
	public SpinnerSearchAdapter(Context ctx, String[] dataArr) {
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

        // attachToRoot is false so the spinner can attach the returned view itself.
        View row = inflater.inflate(layout, parent, false);
        TextView text = (TextView) row.findViewById(R.id.text);
        ImageView image = (ImageView) row.findViewById(R.id.image);
		
		text.setText(getItem(position));
		
		// Positions 0 to 7 each get a distinct icon; a position of 8 or more keeps the image the
		// inflated layout defines.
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
			case 3: // other
				image.setImageResource(R.drawable.ic_files);
				break;
			case 4: // unknown
				image.setImageResource(R.drawable.ic_file_empty);
				break;
			case 5: // external
				image.setImageResource(R.drawable.ic_search_ext);
				break;
			case 6: // text
				image.setImageResource(R.drawable.ic_search_text);
				break;
            case 7: // web
				image.setImageResource(R.drawable.ic_web);
                break;
            default:
                break;
		}


		return row;
	}
}
