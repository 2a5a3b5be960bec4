/*
 * Shows the music categories in a spinner with an icon for each category. getView and
 * getDropDownView both delegate to getCustomView, passing the closed or the dropdown layout. Each
 * call inflates a fresh row, fills its text from the array and sets the icon by position.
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

/**
 * Icons are chosen by position, so the order of dataArr must match cases 0 to 8: music, artist,
 * album, genre, ringtone, alarm, voice, favorite, bookmarks.
 */
public class SpinnerMusicAdapter extends ArrayAdapter<String> {

    private static int sLayout = R.layout.row_spinner_image;
    private static int sLayouDropdown = R.layout.row_spinner_image_dropdown;
    private LayoutInflater inflater;
    private Context activity;

	/**
	 * dataArr is handed to the ArrayAdapter, and getItem reads it by position.
	 */
	public SpinnerMusicAdapter(Context ctx, String[] dataArr) {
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

        // Inflated with parent for layout parameters but not attached, since the spinner attaches
        // the row itself.
        View row = inflater.inflate(layout, parent, false);
        TextView text = (TextView) row.findViewById(R.id.text);
        ImageView image = (ImageView) row.findViewById(R.id.image);
		
		text.setText(getItem(position));

        // Reset to visible before the switch so that only position 0 ends up with no image.
        image.setVisibility(View.VISIBLE);

        // Positions above 8 show the layout's own image.
        switch (position) {
			// The plain music entry is shown as text alone.
			case 0: // music
				image.setVisibility(View.GONE);
				break;
            case 1: // artist
				image.setImageResource(R.drawable.ic_artist);
				break;
            case 2: // album
				image.setImageResource(R.drawable.ic_album);
				break;
            case 3: // genre
				image.setImageResource(R.drawable.ic_genre);
				break;
            case 4: // ringtone
				image.setImageResource(R.drawable.ic_rington);
				break;
            case 5: // alarm
				image.setImageResource(R.drawable.ic_alarm);
				break;
            case 6:  // Voice
				image.setImageResource(R.drawable.ic_voice);
				break;
            // Favorite falls through to the bookmark icon, so positions 7 and 8 look alike.
            case 7:  // Favorite
            case 8:  // Bookmarks
				image.setImageResource(R.drawable.ic_bookmark);
                break;
            default:
                break;
        }


		return row;
	}

}
