/*
 * Search page with a type spinner of eight positions: music, video, images, documents, all files,
 * extension, text and web. Selecting a position saves it to preferences and rebuilds the
 * autocomplete adapter, whose filter queries MediaStore or the app's search-history provider with
 * a title LIKE pattern. The same selection also swaps in the result fragment for that type.
 * performSearch takes the typed query, which may also be chosen from a voice-recognition dialog,
 * and sends it on: to the text-search fragment in place, to the reused web fragment, or to a new
 * result page. mCurrentTypePosition is the shared state that every branch switches on.
 */
package com.telrilio.mymediapro.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter.SearchCursorAdapter;
import com.telrilio.mymediapro.adapter_spinner.SpinnerSearchAdapter;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.base.BaseFragment;
import com.telrilio.mymediapro.base.MainBase;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.search_text.SearchFragment;
import com.telrilio.mymediapro.search_text_pro.ScanningTextFilesService;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.ArrayList;

public class MainSearch extends MainBase {

	/**
	 * Shown only for the text-search type; getSearchFragment hides it for every other type.
	 */
	private ImageButton mScanButton;

	/**
	 * Index into the spinner's data array, from 0 to 7. It chooses the suggestion adapter, the
	 * content URI, the extra selection clauses and the result fragment.
	 */
	private int mCurrentTypePosition;
	private SimpleCursorAdapter mAutocompleteSearchAdapter;
	/**
	 * Created on the first web selection and then reused, so later web selections return the same
	 * fragment.
	 */
	private SerchInWeb mSerchInWeb;
	private AutoCompleteTextView mAutocompleteSearch;

	/**
	 * Kept in a field so the list's item click listener can dismiss the dialog after a phrase is
	 * picked.
	 */
	private AlertDialog ad = null;

	private Button mSearchButton;
	/**
	 * The fragment set by the last spinner selection. The scan button and the text search call
	 * into it only when it is a SearchFragment.
	 */
	private Fragment mSearchFragment = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = R.layout.fragment_main_search;
		View rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		mTypeSpinner = (Spinner) rootView.findViewById(R.id.spinnerType);
		mMenuButton = (ImageButton) rootView.findViewById(R.id.menuButton);
		mSearchButton = (Button) rootView.findViewById(R.id.searchButton);

		mScanButton = (ImageButton) rootView.findViewById(R.id.scanButton);
		mScanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new scan is not started while the text-files service is still scanning.
				if (ScanningTextFilesService.isScanning()) {
					MyUtils.showShortMsg(getActivity(),
							R.string.please_wait_while_scaning_files);
				} else {
					if (mSearchFragment instanceof SearchFragment) {
						((SearchFragment) mSearchFragment).showAddScanning();
					}
				}
			}
		});

		mMenuButton.setImageResource(R.drawable.ic_search);
		mAutocompleteSearch = (AutoCompleteTextView) rootView
				.findViewById(R.id.searchEdit);
		mMenuButton.setOnClickListener(this);
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performSearch();
			}
		});
		mAutocompleteSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Only the keyboard's search action is consumed; for any other action
						// false lets the default handling run.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							performSearch();
							handled = true;
						}
						return handled;
					}
				});
		initVoiceSearch(rootView);
		initSpinnerType();
		return rootView;
	}

	private void initVoiceSearch(View rootView) {
		ImageButton voiceButton = (ImageButton) rootView
				.findViewById(R.id.voiceButton);
		voiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
						getString(R.string.voice_search));
				// Request code 20 is the value onActivityResult checks to recognise this result.
				startActivityForResult(intent, 20);
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled recognition, or any other request, falls through without doing anything.
		if (requestCode == 20
				&& resultCode == Activity.RESULT_OK) {
			ArrayList<String> results = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// An empty or missing result list produces a "nothing found" toast instead of a
			// dialog.
			if (results != null && results.size() > 0) {
				// let the user pick one of the recognized phrases
				Activity ctx = getActivity();
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				ListView listView = new ListView(ctx);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
						android.R.layout.simple_list_item_1, results);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String query = (String) parent
								.getItemAtPosition(position);
						// The chosen phrase is put into the field first, because performSearch
						// reads its query from the field's text.
						mAutocompleteSearch.setText(query);
						performSearch();
						ad.dismiss();
					}
				});

				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				ad = builder.create();
				ad.setView(listView);
				ad.show();
				Log.i("REQUEST_VOICE_SEARCH", results.toString());
			} else {
				Toast.makeText(getActivity(), R.string.nothing_found,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Left empty, so this page offers no sort action.
	 */
	@Override
	protected void showSort() {

	}

	/**
	 * Runs on every spinner selection. Types 5 to 7 suggest from the history provider through a
	 * plain title list, and all other types use SearchCursorAdapter with the custom dropdown row.
	 */
	protected void initSearch() {
		final String title = getTitleColumn();
		final String mime = getMimeColumn();
		if (mAutocompleteSearchAdapter != null) {
			// The adapter is replaced, so its last suggestion cursor is closed first.
			mAutocompleteSearchAdapter.changeCursor(null);
		}
		if (mCurrentTypePosition != 5 && mCurrentTypePosition != 6
				&& mCurrentTypePosition != 7) {
			mAutocompleteSearchAdapter = new SearchCursorAdapter(
					getActivity(), mCurrentTypePosition,
					R.layout.row_search_dropdoun, null, new String[] { title },
					new int[] { R.id.title }, title, mime);
			mAutocompleteSearchAdapter
					.setDropDownViewResource(R.layout.row_search_dropdoun);

		} else {
			mAutocompleteSearchAdapter = new SimpleCursorAdapter(
					getActivity(), android.R.layout.simple_list_item_1, null,
					new String[] { MediaStore.MediaColumns.TITLE },
					new int[] { android.R.id.text1 }, 0);

		}
		mAutocompleteSearch.setAdapter(mAutocompleteSearchAdapter);
		mAutocompleteSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				performSearch();
			}
		});

		// Each typed constraint becomes a new cursor from getSearchCursor, using the title and
		// mime columns captured for the current type.
		mAutocompleteSearchAdapter
				.setFilterQueryProvider(new FilterQueryProvider() {
					@Override
					public Cursor runQuery(CharSequence constraint) {
						return getSearchCursor(constraint, title, mime);
					}
				});
		// When a suggestion is picked, its title column becomes the text placed in the search
		// field.
		mAutocompleteSearchAdapter
				.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
					@Override
					public CharSequence convertToString(Cursor cur) {
						int index = cur.getColumnIndex(title);
						return cur.getString(index);
					}
				});

	}

	/**
	 * Every case falls through to the same TITLE column, so all types match on the title.
	 */
	private String getTitleColumn() {
		String title = null;
		switch (mCurrentTypePosition) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		default:
			title = MediaStore.MediaColumns.TITLE;
			break;
		}
		return title;
	}

	/**
	 * Every case yields MIME_TYPE, which is the third column of the suggestion projection.
	 */
	private String getMimeColumn() {
		String mime = null;
		switch (mCurrentTypePosition) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		default:
			mime = MediaStore.MediaColumns.MIME_TYPE;
			break;
		}
		return mime;
	}

	/**
	 * For the query "abc", the selection is "title LIKE ? " with the argument "%abc%". The
	 * trailing space lets the extra clauses below be appended directly.
	 */
	private Cursor getSearchCursor(CharSequence query, String title, String mime) {
		Uri uri;
		switch (mCurrentTypePosition) {
		case 0:
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			break;
		case 1:
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			break;
		case 2:
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			break;
		case 3:
		case 4:
			uri = MediaStore.Files.getContentUri("external");
			break;
		case 7:
		case 6:
		case 5:
			uri = MyProvider.SEARCH_URI;
			break;
		default:
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			break;
		}
		
		String select = title + " LIKE ? ";
		String[] selectArgs = { "%" + query + "%" };
		String[] projection = new String[] { MediaStore.MediaColumns._ID,
				title , mime };

		if (mCurrentTypePosition == 3) {
			// Documents exclude media by mime type. The four arguments, in order, are the title
			// pattern, then video%, audio% and image%.
			select += "AND mime_type NOT LIKE ? AND mime_type NOT LIKE ? AND mime_type NOT LIKE ?";
			selectArgs = new String[] { "%" + query + "%", "video%",
					"audio%", "image%" };

		} else if (mCurrentTypePosition == 4
				&& BaseActivity.isExcludeNoType) {
			// This clause adds no placeholder, so the single title argument still matches.
			select += "AND mime_type IS NOT NULL";
		} else if(mCurrentTypePosition == 5 || mCurrentTypePosition == 6  || mCurrentTypePosition == 7){
			// A null projection returns every history column (no mime_type) for extension, text and web suggestions.
			projection = null;
		}
		// The returned cursor belongs to the adapter, which closes it when changeCursor replaces
		// it.
		return getActivity().getContentResolver().query(uri,
				projection, select, selectArgs, null);

	}

	private void performSearch() {
		// Closes the open suggestion cursor before the page changes.
		if(mAutocompleteSearchAdapter != null){
			mAutocompleteSearchAdapter.changeCursor(null);
		}
		String query = mAutocompleteSearch.getText().toString();
		// Hides the soft keyboard before the results are shown.
		MyUtils.hideQwuerty(getActivity(), mAutocompleteSearch);

		// Text search runs inside the fragment already on screen instead of replacing the page. It
		// is blocked while files are being scanned. Text and local searches (types 0 to 5) save
		// the query to the search history.
		if (mCurrentTypePosition == 6) {
			if (ScanningTextFilesService.isScanning()) {
				MyUtils.showShortMsg(getActivity(),
						R.string.please_wait_while_scaning_files);
			} else {
				if (mSearchFragment instanceof SearchFragment) {
					((SearchFragment) mSearchFragment).performSearch(
							getActivity(), query);
					MySql.saveSearchQuery(getActivity(), query);
				}
			}
		} else if (mCurrentTypePosition == 7) {
			// Shows the web fragment, then passes it the new query, because a reused instance
			// keeps the query it was created with.
			changePage(getSearchFragment(query));
			if (mSerchInWeb != null)
				mSerchInWeb.search(query);
		} else {
			changePage(getSearchFragment(query));
			MySql.saveSearchQuery(getActivity(), query);
		}
	}

	/**
	 * Hides the scan button first, and only the text type shows it again. Positions outside 0 to 7
	 * return null.
	 */
	private Fragment getSearchFragment(String query) {
		mScanButton.setVisibility(View.GONE);
		BaseFragment fragment = null;
		switch (mCurrentTypePosition) {
		case 0:
			fragment = SearchMusic.createInstance(query);
			break;
		case 1:
			fragment = SearchVideo.createInstance(query);
			break;
		case 2:
			fragment = SearchImage.createInstance(query);
			break;
		case 3:
			fragment = SearchFile.createInstance(query);
			break;
		case 4:
			fragment = SearchAllTypes.createInstance(query);
			break;
		case 5:
			fragment = SearchByExtention.createInstance(query);
			break;
		case 6:
			mScanButton.setVisibility(View.VISIBLE);
			// The query is not passed here; the text search is started later through
			// performSearch.
			fragment = new SearchFragment();
			break;
		case 7:
			// Only the first web selection creates the fragment. Later calls return it unchanged.
			if (mSerchInWeb == null) {
				mSerchInWeb = SerchInWeb.createInstance(query);
				mSerchInWeb.setAutoCompleteTextView(mAutocompleteSearch);
				mSerchInWeb.setQuery(query);
			}
			fragment = mSerchInWeb;
			break;
		default:
			break;
		}
		return fragment;
	}

	protected void initSpinnerType() {
		// The order of these strings defines the positions used by every switch in this class.
		final String[] data = { getString(R.string.music),
				getString(R.string.video), getString(R.string.images),
				getString(R.string.document), getString(R.string.all_files),
				getString(R.string.search_extension),
				getString(R.string.search_text),
				getString(R.string.search_web) };
		mAdapterType = new SpinnerSearchAdapter(getActivity(), data);
		mAdapterType.setDropDownViewResource(R.layout.row_spinner_image_dropdown);
		mTypeSpinner.setAdapter(mAdapterType);
		mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The saved position is restored when the spinner is next built.
				MyUtils.putPrefInt(getActivity(),
						"SPINNER_POSITION_SEARCH", position);
				mCurrentTypePosition = position;
				initSearch();
				mSearchFragment = getSearchFragment(""
						+ mAutocompleteSearch.getText().toString());
				changePage(mSearchFragment);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		int typePosition = MyUtils.getPrefInt(getActivity(),
				"SPINNER_POSITION_SEARCH", 0);
		// A stored position past the end, such as 9 with 8 entries, falls back to 0.
		if (typePosition < mAdapterType.getCount()) {
			// Setting the selection makes the spinner call onItemSelected, which builds the first
			// suggestion adapter and result page.
			mTypeSpinner.setSelection(typePosition);
		} else {
			mTypeSpinner.setSelection(0);
		}
	}
}
