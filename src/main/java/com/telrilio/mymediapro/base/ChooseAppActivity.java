/*
 * Asks the PackageManager for every activity that handles a MAIN intent in the LAUNCHER category,
 * sorts them by display label and lists each one with its label and icon. The adapter and the
 * click listener read the same mApps list, so a row's position maps straight to its ResolveInfo
 * and package name.
 */
package com.telrilio.mymediapro.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.Collections;
import java.util.List;

/**
 * Lists the launcher apps installed on the device, by name; tapping one starts it through
 * MyUtils.startApp. Opened from the settings menu (R.id.myApp).
 */
public class ChooseAppActivity extends Activity {
	/**
	 * Sorted in place right after the query; the adapter is built on this same list, so positions
	 * in the list view and here agree.
	 */
	private List<ResolveInfo> mApps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_app);
		setTitle(R.string.my_app);
		final PackageManager pm = getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		mApps = pm.queryIntentActivities(main, 0);
		Collections.sort(mApps, new ResolveInfo.DisplayNameComparator(pm));
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<ResolveInfo>(this, R.layout.row_app, R.id.title, mApps) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The superclass inflates or recycles row_app and puts the item's toString into
				// R.id.title; the label set next replaces that text.
				View row = super.getView(position, convertView, parent);
				ResolveInfo info = getItem(position);
				((TextView) row.findViewById(R.id.title)).setText(info.loadLabel(pm));
				((ImageView) row.findViewById(R.id.image)).setImageDrawable(info.loadIcon(pm));
				return row;
			}
		});
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the package name of the tapped entry is passed on, not the activity that
				// was listed.
				MyUtils.startApp(ChooseAppActivity.this, mApps.get(position).activityInfo.packageName);
			}
		});
	}
}
