/*
 * Shows file-type names in a spinner, with an icon picked by each row's position. getView and
 * getDropDownView both call getCustomView with their own layout. Every call inflates a new row, so
 * convertView is ignored.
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

import java.util.List;

public class SpinnerFilesAdapter extends ArrayAdapter<String> {

    private static int sLayout = R.layout.row_spinner_image;
    private static int sLayouDropdown = R.layout.row_spinner_image_dropdown;
    private LayoutInflater inflater;
    private Context activity;

	/**
	 * Takes a List rather than an array; the list's order must match the positions in the switch
	 * in getCustomView.
	 */
	public SpinnerFilesAdapter(Context ctx, List<String> dataArr) {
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

        // Inflated against parent without attaching, so the parent's layout parameters apply and
        // the spinner adds the view itself.
        View row = inflater.inflate(layout, parent, false);
        TextView text = (TextView) row.findViewById(R.id.text);
        ImageView image = (ImageView) row.findViewById(R.id.image);
		
		text.setText(getItem(position));

        // Made visible first so that only position 0 ends up hidden.
        image.setVisibility(View.VISIBLE);

        // Position 0 is the folder entry and shows no icon. Positions 1 to 8 get pdf, text, web,
        // doc, app, zip, file and empty-file icons, and any later position keeps the layout's own
        // image.
        switch (position) {
			case 0: // folder
				image.setVisibility(View.GONE);
                break;
            case 1: // pdf
				image.setImageResource(R.drawable.pdf19);
                break;
            case 2: // text
				image.setImageResource(R.drawable.txt2);
                break;
            case 3: // web
				image.setImageResource(R.drawable.html9);
                break;
            case 4: // doc
				image.setImageResource(R.drawable.doc2);
                break;
            case 5: // app
				image.setImageResource(R.drawable.ic_my_app);
                break;
            case 6: // zip
				image.setImageResource(R.drawable.zip6);
                break;
            case 7:  // file
				image.setImageResource(R.drawable.ic_files);
                break;
            case 8:  // unknown
				image.setImageResource(R.drawable.ic_file_empty);
                break;
            default:
                break;
		}


		return row;
	}

}
