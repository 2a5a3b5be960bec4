/*
 * Abstract image fragment that picks one of four grid layouts from MySettings.layoutImage, keeps
 * the choice in mLayoutPosition, binds the grid view and then calls initList, which each subclass
 * implements to fill it.
 */
package com.telrilio.mymediapro.image;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.DBFragment;

public abstract class BaseImage extends DBFragment {

	/**
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
	 *      android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		int layout = R.layout.fragment_grid_1;

		mLayoutPosition = MySettings.layoutImage;

		// Values 0 to 3 select grid layouts 1 to 4; any other value falls back to the first
		// layout.
		switch (mLayoutPosition) {
		case 0:
			layout = R.layout.fragment_grid_1;
			break;
		case 1:
			layout = R.layout.fragment_grid_2;
			break;
		case 2:
			layout = R.layout.fragment_grid_3;
			break;
		case 3:
			layout = R.layout.fragment_grid_4;
			break;
		default:
			layout = R.layout.fragment_grid_1;
			break;
		}

		View rootView = inflater.inflate(layout, container, false);

		// Assigned before initList so the subclass can bind its adapter to it.
		grid = (AbsListView) rootView.findViewById(R.id.grid);
		initList();

		return rootView;
	}

	protected abstract void initList();

}
