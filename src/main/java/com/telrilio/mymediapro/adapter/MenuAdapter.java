package com.telrilio.mymediapro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.telrilio.mymediapro.R;

public class MenuAdapter extends ArrayAdapter<Integer> {
	private LayoutInflater mInflater;
	public MenuAdapter(Context context) {
		super(context, R.layout.row_menu);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and the recycled view is ignored. Each item is a
		// drawable resource id shown in the row's image.
		convertView = mInflater.inflate(R.layout.row_menu, parent,false);

		ImageView image= (ImageView) convertView.findViewById(R.id.image);
		image.setImageResource(getItem(position));
		
		// The filled row is returned as is: it holds an image, not the text view ArrayAdapter expects.
		return convertView;
	}
}
