/*
 * Lists saved web searches, each row showing the query, type and time labels with three checkboxes
 * for the phrase, define and weather flags. The row's menu button carries its SearchInWebModel,
 * and clicking it deletes that entry from the database through MySql and, on success, from the
 * list. Label prefixes and the type and time names are read from resources once in the
 * constructor.
 */
package com.telrilio.mymediapro.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.model.SearchInWebModel;

public class SearchInWebListAdapter extends ArrayAdapter<SearchInWebModel> implements
		View.OnClickListener {
	private static final String TAG = "SearchInWebListAdapter";
	private int mLayoutId = R.layout.row_search_in_web;
	private Context ctx;
	protected LayoutInflater mInflater;
	private final String[] mTypeArr;
	private final String[] mTimeArr;
	private final String mSearchType;
	private final String mSearchTime;
	private final String mSearchQuery;


	@Override
	public void onClick(View v) {
		// Only the menu button is handled; its tag is the row's model set in getView.
		if (v.getId() == R.id.menuButton) {
			SearchInWebModel m = (SearchInWebModel) v.getTag();
			String id = m.id;

			if (!TextUtils.isEmpty(id)) {
				// The row leaves the list only when the database delete reports success, so a
				// failed delete keeps it shown; an empty id skips both steps.
				boolean result = MySql.deleteSearchInWeb(ctx, id);
				if(result) {
					remove(m);
				}
			}
		}
	}

	public SearchInWebListAdapter(Context context) {
		super(context, 0);
		ctx = context;
		mInflater = LayoutInflater.from(context);
		app = MyApp.getInstance();

		Resources r = ctx.getResources();
		mTypeArr = r.getStringArray(R.array.entries_search_in_web);
		mTimeArr = r.getStringArray(R.array.entries_search_in_web_time);
		// Prefixes end with ": " so each label reads as prefix, colon, then value.
		mSearchType = r.getString(R.string.web_search_type) + ": ";
		mSearchTime = r.getString(R.string.time_web) + ": ";
		mSearchQuery = r.getString(R.string.web_search_query) + ": ";
	}

	protected MyApp app;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused.
		View view = mInflater.inflate(mLayoutId, parent, false);

		SearchInWebModel m = getItem(position);

		TextView query = (TextView) view.findViewById(R.id.query);
		TextView time = (TextView) view.findViewById(R.id.time);
		TextView type = (TextView) view.findViewById(R.id.type);
		
		ImageButton menuButton = (ImageButton) view.findViewById(R.id.menuButton);
		menuButton.setTag(m);
		menuButton.setOnClickListener(this);

		CheckBox checkboxExactPhrase = (CheckBox) view.findViewById(R.id.checkboxExactPhrase);
		CheckBox checkboxDefine = (CheckBox) view.findViewById(R.id.checkboxDefine);
		CheckBox checkboxWeather = (CheckBox) view.findViewById(R.id.checkboxWeather);

		checkboxExactPhrase.setChecked(m.isPhrase);
		checkboxDefine.setChecked(m.isDefine);
		checkboxWeather.setChecked(m.isWeather);

		query.setText(mSearchQuery + m.query);
		// m.type and m.time index the resource arrays directly, so each must lie within its
		// array's bounds or this throws ArrayIndexOutOfBoundsException.
		type.setText(mSearchType + mTypeArr[m.type]);
		time.setText(mSearchTime + mTimeArr[m.time]);

		return view;
	}
}
