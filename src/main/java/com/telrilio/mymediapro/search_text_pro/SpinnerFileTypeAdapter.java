/*
 * Spinner adapter for a list of file-type labels that shows each label next to an icon chosen by
 * its position. The closed spinner and its dropdown both build rows through getCustomView, and
 * each passes its own row layout.
 */
package com.telrilio.mymediapro.search_text_pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrilio.mymediapro.R;

public class SpinnerFileTypeAdapter extends ArrayAdapter<String> {

	private Context			activity;
	private LayoutInflater	inflater;

	/**
	 * Row layouts for the closed spinner (sLayout, which is also given to the superclass) and for
	 * dropdown rows; both must contain views with the ids text and image.
	 */
	private static int		sLayout			= R.layout.row_spinner_image;
	private static int		sLayouDropdown	= R.layout.row_spinner_image_dropdown;

	public SpinnerFileTypeAdapter(final Context context, final String[] dataArr) {
		super(context, sLayout, dataArr);

		activity = context;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
		return getCustomView(sLayouDropdown, position, convertView, parent);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		return getCustomView(sLayout, position, convertView, parent);
	}

	// Inflates a row and sets the icon for the file type at this position
	public View getCustomView(final int layout, final int position, final View convertView,
			final ViewGroup parent) {

		final View row = inflater.inflate(layout, parent, false);

		final TextView text = (TextView) row.findViewById(R.id.text);
		final ImageView image = (ImageView) row.findViewById(R.id.image);

		text.setText(getItem(position));

		// Icons follow the item position, not the label text, so the array passed in has to list
		// the types in this order; positions past 4 keep the layout's own image.
		switch (position) {
		case 0:
			image.setImageResource(R.drawable.txt2);
			break;
		case 1:
			image.setImageResource(R.drawable.pdf19);
			break;
		case 2:
			image.setImageResource(R.drawable.html9);
			break;
		case 3:
			image.setImageResource(R.drawable.doc2);
			break;
		case 4:
			image.setImageResource(R.drawable.ic_file);
			break;
		}

		return row;
	}

}
