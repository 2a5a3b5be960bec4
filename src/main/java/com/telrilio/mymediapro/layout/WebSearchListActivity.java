/*
 * Lists the saved web searches from the provider and returns the one the user taps to the caller.
 * Each cursor row is read into a SearchInWebModel, and the is_weather, is_define and is_phrase
 * flags are true only when their column equals 1. The tapped model goes into the result intent
 * under EXTRA_INDEX with RESULT_OK. If the query gives no rows, a short message is shown and the
 * activity finishes without setting a result.
 */
package com.telrilio.mymediapro.layout;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter.SearchInWebListAdapter;
import com.telrilio.mymediapro.app.MyTheme;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.model.SearchInWebModel;
import com.telrilio.mymediapro.util.MyUtils;

public class WebSearchListActivity extends Activity {
	protected static final String TAG = "WebSearchListActivity";
	protected TextView mTitle, mClose;
	/**
	 * Held as the general AbsListView type, though the view is looked up as a ListView.
	 */
	protected AbsListView mList;
	protected ArrayAdapter<SearchInWebModel> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web_search_list);

		// populate ui
		mList = (ListView) findViewById(R.id.list);

		mClose = (TextView) findViewById(R.id.close);
		mClose.setTextColor(MyTheme.currentColor);
		mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adapter = new SearchInWebListAdapter(this);
		// Synchronous query for all rows and columns on the main thread; the cursor is closed at
		// the end of onCreate.
		Cursor cursor = getContentResolver().query(MyProvider.WEB_SEARCH_URI, null, null, null, null);
		// moveToFirst returns false for an empty cursor, so the do-while loop only runs when there
		// is at least one row.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				String query = cursor.getString(cursor.getColumnIndex("query"));
				String exclude = cursor.getString(cursor.getColumnIndex("exclude"));
				String site = cursor.getString(cursor.getColumnIndex("site"));
				String filetype = cursor.getString(cursor.getColumnIndex("filetype"));
				// time and type are read as integers, while the other fields keep their stored
				// strings.
				int time = (cursor.getInt(cursor.getColumnIndex("time")));
				int type = (cursor.getInt(cursor.getColumnIndex("type")));
				boolean isWeather = false;
				// Any value other than 1, including 0, leaves the flag false.
				if (cursor.getInt(cursor.getColumnIndex("is_weather")) == 1) {
					isWeather = true;
				}
				boolean isDefine = false;
				if (cursor.getInt(cursor.getColumnIndex("is_define")) == 1) {
					isDefine = true;
				}
				boolean isPhrase = false;
				if (cursor.getInt(cursor.getColumnIndex("is_phrase")) == 1) {
					isPhrase = true;
				}
				SearchInWebModel model = new SearchInWebModel();
				model.id = id;
				model.query = query;
				model.exclude = exclude;
				model.site = site;
				model.filetype = filetype;
				model.time = time;
				model.type = type;
				model.isDefine = isDefine;
				model.isWeather = isWeather;
				model.isPhrase = isPhrase;
				adapter.add(model);
			} while (cursor.moveToNext());
			mList.setAdapter(adapter);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					SearchInWebModel model = (SearchInWebModel) parent.getItemAtPosition(position);
					Intent intent = new Intent();
					// Storing the model as an extra needs SearchInWebModel to fit one of
					// putExtra's object overloads, Parcelable or Serializable.
					intent.putExtra("EXTRA_INDEX", model);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			adapter.notifyDataSetChanged();
		} else {
			MyUtils.showShortMsg(this, R.string.nothing_found);
			// Finishing without setResult leaves the caller with RESULT_CANCELED.
			finish();
		}
		// Safe to close here because the adapter holds the built models, not the cursor.
		if (cursor != null) cursor.close();
	}
}
