/*
 * Loads every installed application from the PackageManager once in onCreate, sorts the list by
 * display label and feeds it to an inline BaseExpandableListAdapter. Each group row shows an app's
 * label, and expanding it shows one child with the package name and an open button. Groups and
 * children are addressed by position in mApps, so the list's order must not change while the
 * adapter uses it. Children are not selectable, so only the open button reacts to taps.
 */
package com.telrilio.mymediapro.base;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.Collections;
import java.util.List;

/**
 * Every installed application as a group (its name); its one child shows the package name and,
 * when the app has a launcher activity, a button that starts it through MyUtils.startApp.
 * Opened from the settings preference all_app.
 */
public class MyAppActivity extends Activity {
	/**
	 * Sorted by label in onCreate; a group position is an index into this list.
	 */
	private List<ApplicationInfo> mApps;
	/**
	 * Kept for loading labels and checking launch intents while rows are bound.
	 */
	private PackageManager mPm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_app);
		setTitle(R.string.settings_all_app);
		mPm = getPackageManager();
		mApps = mPm.getInstalledApplications(0);
		Collections.sort(mApps, new ApplicationInfo.DisplayNameComparator(mPm));
		ExpandableListView list = (ExpandableListView) findViewById(R.id.list);
		list.setAdapter(new BaseExpandableListAdapter() {
			@Override
			public int getGroupCount() {
				return mApps.size();
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				// Every app has exactly one child, the package row.
				return 1;
			}

			@Override
			public Object getGroup(int groupPosition) {
				return mApps.get(groupPosition);
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				// The child item is the package name string itself.
				return mApps.get(groupPosition).packageName;
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public boolean hasStableIds() {
				// The ids are positions, which would shift if the list changed, so they are not
				// declared stable.
				return false;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				// A row is inflated only when the list has none to recycle.
				if (convertView == null) {
					convertView = LayoutInflater.from(MyAppActivity.this).inflate(R.layout.my_app_group_view, parent, false);
				}
				((TextView) convertView.findViewById(R.id.textGroup)).setText(mApps.get(groupPosition).loadLabel(mPm));
				return convertView;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(MyAppActivity.this).inflate(R.layout.my_app_child_view, parent, false);
				}
				final String packageName = mApps.get(groupPosition).packageName;
				((TextView) convertView.findViewById(R.id.textChild)).setText(packageName);
				View open = convertView.findViewById(R.id.openApp);
				// startApp needs a launch intent, so apps without a launcher activity get no button.
				open.setVisibility(mPm.getLaunchIntentForPackage(packageName) != null ? View.VISIBLE : View.GONE);
				// A recycled child view gets a new listener each time it is bound, so the button
				// opens the package of the group it currently shows.
				open.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MyUtils.startApp(MyAppActivity.this, packageName);
					}
				});
				return convertView;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				// Taps on the child row itself do nothing; the open button handles its own clicks.
				return false;
			}
		});
	}
}
