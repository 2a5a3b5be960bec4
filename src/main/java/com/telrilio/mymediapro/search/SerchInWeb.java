/*
 * Builds a Google search URL from a typed query and advanced options held in a fragment:
 * search-type and time-range spinners, define, weather and exact-phrase checkboxes, and site,
 * file-type and excluded-word fields. The spinner listeners turn positions into URL pieces kept in
 * fields and save the positions in preferences. search() reads those fields and the text boxes,
 * composes and encodes the query, and opens the URL either in WebViewActivity or through an
 * ACTION_VIEW intent. The option set can be saved to the database as a SearchInWebModel and
 * restored from a list screen through onActivityResult. Views are bound in onCreateView, so
 * search() and the handlers need it to have run first.
 */
package com.telrilio.mymediapro.search;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.base.BaseFragment;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.layout.WebSearchListActivity;
import com.telrilio.mymediapro.model.SearchInWebModel;
import com.telrilio.mymediapro.util.MyUtils;
import com.telrilio.mymediapro.views.WebViewActivity;

import java.net.URLEncoder;

public class SerchInWeb extends BaseFragment implements CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {

	/**
	 * Request code that onActivityResult matches to recognise the reply from
	 * WebSearchListActivity.
	 */
	private static final int REQUEST_SEARCH_IN_WEB_LIST = 111;

	private Spinner mTypeSpinner, mTimeSpinner;

	private ArrayAdapter<String> mAdapterType, mAdapterTime;

	private EditText mEditFileType, mEditSite, mEditExcludeWords;

	/**
	 * Last query set by setQuery, the arguments or search(); the save button stores it unless an
	 * autocomplete view was set, in which case that view's text is stored instead.
	 */
	private String mQuery = "";
	private CheckBox mCheckboxDefine, mCheckboxExactPhrase, mCheckboxWeather;
	private AutoCompleteTextView mAutocompleteSearch;
	/**
	 * URL prefix that search() puts before "&q=". The type spinner overwrites it; the time
	 * spinner sets the "tbs" parameter in mCurrentTime, which search() puts after it.
	 */
	private String mCurrentSearchType = "http://www.google.com/search";
	/**
	 * Time-range parameter appended right after the type prefix; it stays empty until the time
	 * spinner reports a selection, so no tbs parameter is sent before then.
	 */
	private String mCurrentTime = "";

	/**
	 * Positions are kept so the save button can store them and onCheckedChanged can tell whether
	 * the type must be reset.
	 */
	private int mCurrentTypePosition;
	private int mCurrentTimePosition;

	public void setAutoCompleteTextView(AutoCompleteTextView autocompleteSearch) {
		mAutocompleteSearch = autocompleteSearch;
	}

	public void setQuery(String query) {
		mQuery = query;
	}

        @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arg = getArguments();
		if (arg != null) {
			// The key, trailing space included, must match the one createInstance writes, or
			// getString returns null.
			mQuery = arg.getString("EXTRA_QUERY ");
		}
	}

        @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_search_in_web,
				container, false);

		mCheckboxDefine = (CheckBox) rootView.findViewById(R.id.checkboxDefine);
		mCheckboxExactPhrase = (CheckBox) rootView.findViewById(R.id.checkboxExactPhrase);
		mCheckboxWeather = (CheckBox) rootView.findViewById(R.id.checkboxWeather);

		// The checkboxes are looked up above before this call because the type spinner's listener
		// unchecks them.
		initSpinner(rootView);
		initSpinnerTime(rootView);

		mCheckboxWeather.setOnCheckedChangeListener(this);
		mCheckboxDefine.setOnCheckedChangeListener(this);

		mEditFileType = (EditText) rootView.findViewById(R.id.editFileType);
		mEditSite = (EditText) rootView.findViewById(R.id.editSite);
		mEditExcludeWords = (EditText) rootView
				.findViewById(R.id.editExcludeWords);

		Button resetButton = (Button) rootView.findViewById(R.id.resetButton);
		resetButton.setOnClickListener(this);

		Button saveButton = (Button) rootView.findViewById(R.id.saveButton);
		saveButton.setOnClickListener(this);

		Button selectButton = (Button) rootView.findViewById(R.id.selectButton);
		selectButton.setOnClickListener(this);

		return rootView;
	}

	private void initSpinner(View rootView) {
		final String[] data = getActivity().getResources().getStringArray(
				R.array.entries_search_in_web);

		// init type
		mTypeSpinner = (Spinner) rootView.findViewById(R.id.spinnerSearchType);

		mAdapterType = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, data);
		mAdapterType
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTypeSpinner.setAdapter(mAdapterType);

		mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is stored at once so the next onCreateView restores it; positions 1
				// to 5 add a tbm parameter that picks a Google result category, 6 switches to
				// maps, and anything else falls back to plain search.
				MyUtils.putPrefInt(getActivity(), "SPINNER_POSITION_WEB_SEARCH", position);
				mCurrentTypePosition = position;
				switch (position) {
				case 0:
					mCurrentSearchType = "http://www.google.com/search?";
					break;

				case 1:
					mCurrentSearchType = "http://www.google.com/search?&tbm=isch";
					break;
				case 2:
					mCurrentSearchType = "http://www.google.com/search?&tbm=vid";
					break;
				case 3:
					mCurrentSearchType = "http://www.google.com/search?&tbm=nws";
					break;
				case 4:
					mCurrentSearchType = "http://www.google.com/search?&tbm=bks";
					break;
				case 5:
					mCurrentSearchType = "http://www.google.com/search?&tbm=app";
					break;
				case 6:
					mCurrentSearchType = "http://www.google.com/maps?";
					break;

				default:
					mCurrentSearchType = "http://www.google.com/search?";
					break;
				}
                                
                                // Define and weather only go with the plain search type, so any
                                // other type clears both; onCheckedChanged enforces the reverse.
                                if (position != 0) {
                                        mCheckboxDefine.setChecked(false);
                                        mCheckboxWeather.setChecked(false);
                                }
			}

                        @Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		int typePosition = MyUtils.getPrefInt(getActivity(), "SPINNER_POSITION_WEB_SEARCH", 0);
		// A stored position past the end of the current array falls back to the first entry.
		if (typePosition < mAdapterType.getCount()) {
			mTypeSpinner.setSelection(typePosition);
		} else {
			mTypeSpinner.setSelection(0);
		}
	}

	private void initSpinnerTime(View rootView) {
		final String[] data = getActivity().getResources().getStringArray(
				R.array.entries_search_in_web_time);

		// init time
		mTimeSpinner = (Spinner) rootView.findViewById(R.id.spinnerTime);

		mAdapterTime = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, data);
		mAdapterTime
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTimeSpinner.setAdapter(mAdapterTime);

		mTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				MyUtils.putPrefInt(getActivity(), "SPINNER_POSITION_WEB_SEARCH_TIME", position);
				mCurrentTimePosition = position;
				// Positions 0 to 5 give a qdr value for the tbs parameter; any other position
				// leaves the time filter out.
				switch (position) {
				case 0:
					mCurrentTime = "&tbs=qdr:all";
					break;

				case 1:
					mCurrentTime = "&tbs=qdr:h";
					break;
				case 2:
					mCurrentTime = "&tbs=qdr:d";
					break;
				case 3:
					mCurrentTime = "&tbs=qdr:w";
					break;
				case 4:
					mCurrentTime = "&tbs=qdr:m";
					break;
				case 5:
					mCurrentTime = "&tbs=qdr:y";
					break;
				default:
					mCurrentTime = "";
					break;
				}
			}

                        @Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		int timePosition = MyUtils.getPrefInt(getActivity(), "SPINNER_POSITION_WEB_SEARCH_TIME", 0);
		if (timePosition < mAdapterTime.getCount()) {
			mTimeSpinner.setSelection(timePosition);
		} else {
			mTimeSpinner.setSelection(0);
		}
	}

	/**
	 * Operators are added in a fixed order: quotes, then define: or weather:, then excluded words,
	 * site: and filetype:. Example: cats with exact phrase and define checked, excluded words
	 * "dogs birds", site x.com and file type pdf gives define:"cats" -dogs -birds  site:x.com
	 * filetype:pdf before encoding.
	 */
	public void search(String _query) {
		mQuery = _query;

		String editFileTypeTxt = mEditFileType.getText().toString();
		String editSiteTxt = mEditSite.getText().toString();
		String editExcludeWords = mEditExcludeWords.getText().toString();

		String query = _query;

		StringBuilder excludeWords = new StringBuilder();

		if (!TextUtils.isEmpty(editExcludeWords)) {
			excludeWords.append(" ");

			// Each word gets a minus prefix; empty pieces from repeated spaces are skipped, so "a
			// b" yields " -a -b ".
			if (editExcludeWords.contains(" ")) {
				String[] split = editExcludeWords.split(" ");
				for (String string : split) {
					if (string.length() > 0) excludeWords.append("-").append(string).append(" ");
				}
			} else {
				excludeWords.append("-").append(editExcludeWords);
			}
		}

		if (mCheckboxExactPhrase.isChecked()) {
			// Quotes wrap only the bare query, so a define: or weather: prefix added next stays
			// outside them.
			query = "\"" + query + "\"";

		}

		if (mCheckboxDefine.isChecked()) {
			query = "define:" + query;

		} else if (mCheckboxWeather.isChecked()) {
			query = "weather:" + query;

		}
		// Input made only of spaces leaves just the leading space, length 1, and is dropped; one
		// real term such as " -x" already has length 3.
		if (excludeWords.length() > 2) {
			query = query + excludeWords.toString();
		}

		if (!TextUtils.isEmpty(editSiteTxt)) {
			query = query + " site:" + editSiteTxt;

		}

		if (!TextUtils.isEmpty(editFileTypeTxt)) {
			query = query + " filetype:" + editFileTypeTxt;
		}

		// Nothing is launched only when every part is empty; quotes or any operator make the
		// string non-empty even for an empty query.
		if (!TextUtils.isEmpty(query)) {
			try {
				Log.i("search", "" + query);
				query = URLEncoder.encode(query, "utf-8");
				// Only the query is encoded; the prefix and tbs value carry their own separators,
				// so a prefix ending in ? plus "&tbs=qdr:d" gives search?&tbs=qdr:d&q=....
				String url = mCurrentSearchType + mCurrentTime + "&q=" + query;

				Log.i("search", "" + url);
				// A static flag chooses between the in-app WebViewActivity, which gets the URL as
				// the "url" extra, and an external handler, which is checked first so that when
				// none exists the error toast shows instead.
				if (BaseActivity.isMainBrowserWeb) {
					Intent intent = new Intent(getActivity(),
							WebViewActivity.class).putExtra("url", url);
					startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					if (MyUtils.isCanLaunchIntent(getActivity(), intent)) {
						startActivity(intent);
					} else {
						Toast.makeText(getActivity(), R.string.msg_search_error,
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				// Any failure, from encoding or from starting the activity, ends in the same error
				// toast.
				Toast.makeText(getActivity(), R.string.msg_search_error,
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}

        @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                
                // Checking define or weather forces the plain search type; unchecking does
                // nothing, so the setChecked(false) calls below and in the type listener cause no
                // further changes.
                if (isChecked && mCurrentTypePosition != 0) {
                    mTypeSpinner.setSelection(0);
		}
		
		if (isChecked) {
			// Keeps define and weather mutually exclusive; exact phrase is independent of both.
			switch (buttonView.getId()) {
			case R.id.checkboxDefine:
				mCheckboxWeather.setChecked(false);
				break;
			case R.id.checkboxWeather:
				mCheckboxDefine.setChecked(false);
				break;
			default:
				break;
			}
		}

	}

        @Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.resetButton:
			mCheckboxDefine.setChecked(false);
			mCheckboxWeather.setChecked(false);
			mCheckboxExactPhrase.setChecked(false);
			mEditFileType.setText("");
			mEditSite.setText("");
			mEditExcludeWords.setText("");
			// Resetting the spinners also stores position 0 in preferences through their listeners
			// when the selection changes.
			mTypeSpinner.setSelection(0);
			mTimeSpinner.setSelection(0);
			break;

		case R.id.saveButton:

			// Captures the form state with spinner positions rather than URL pieces, so
			// onActivityResult can put it back into the views.
			SearchInWebModel m = new SearchInWebModel();
			m.query = mQuery;
			if (mAutocompleteSearch != null) {
				m.query = mAutocompleteSearch.getText().toString();
			}
			m.exclude = mEditExcludeWords.getText().toString();
			m.site = mEditSite.getText().toString();
			m.filetype = mEditFileType.getText().toString();

			m.isDefine = mCheckboxDefine.isChecked();
			m.isPhrase = mCheckboxExactPhrase.isChecked();
			m.isWeather = mCheckboxWeather.isChecked();

			m.type = mCurrentTypePosition;
			m.time = mCurrentTimePosition;

			// The Handler is created on the thread that handles the click.
			MySql.saveSearchInWeb(getActivity(), m, new Handler());
			break;
		case R.id.selectButton:
			// Opens the saved-searches list; its choice comes back to onActivityResult under
			// REQUEST_SEARCH_IN_WEB_LIST.
			Intent intent = new Intent(getActivity(),
					WebSearchListActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, REQUEST_SEARCH_IN_WEB_LIST);
			break;
		default:
			break;
		}
	}
        
        @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			
			case REQUEST_SEARCH_IN_WEB_LIST:
				// The chosen model arrives as a serializable extra; a null model leaves the form
				// untouched.
				SearchInWebModel m = (SearchInWebModel) data
				.getSerializableExtra("EXTRA_INDEX");
				if (m != null) {
					// If both define and weather were saved as true, weather ends up checked,
					// since checking it clears define.
					mCheckboxDefine.setChecked(m.isDefine);
					mCheckboxWeather.setChecked(m.isWeather);
					mCheckboxExactPhrase.setChecked(m.isPhrase);
					mEditFileType.setText(m.filetype);
					mEditSite.setText(m.site);
					mEditExcludeWords.setText(m.exclude);
					// The spinners are set after the checkboxes because checking define or weather
					// resets the type to 0 through onCheckedChanged; setting the type last keeps
					// the saved value.
					mTypeSpinner.setSelection(m.type);
					mTimeSpinner.setSelection(m.time);
					
					if (mAutocompleteSearch != null) {
						mAutocompleteSearch.setText(m.query);
					}
					
				}
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Passes the initial query through the fragment arguments so onCreate can read it back,
	 * including after the system recreates the fragment.
	 */
	public static SerchInWeb createInstance(String query) {
		SerchInWeb frag = new SerchInWeb();
		Bundle b = new Bundle();
		b.putString("EXTRA_QUERY ", query);
		frag.setArguments(b);
		return frag;
	}
        
}
