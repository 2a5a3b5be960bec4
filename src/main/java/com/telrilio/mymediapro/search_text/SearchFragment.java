/*
 * Builds the search form: spinners for file type, match mode, result cap and a per-file filter,
 * each restored from preferences, then starts SearchActivity or SearchAllActivity with a
 * SearchParameters extra. The file type spinner writes the static BaseActivity.mSearchType, which
 * other code shares. That value picks the filter list contents, the add-files dialog title and
 * which scanning service the dialog starts. A broadcast receiver is registered in onCreateView and
 * removed in onDestroy. It shows scan progress and rebuilds the filter list when a scan finishes,
 * so progress views must be looked up before registration.
 */
package com.telrilio.mymediapro.search_text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.base.BaseFragment;
import com.telrilio.mymediapro.db.MyProvider;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.search_text_pro.ScanningBooksService;
import com.telrilio.mymediapro.search_text_pro.ScanningDocService;
import com.telrilio.mymediapro.search_text_pro.ScanningHtmlService;
import com.telrilio.mymediapro.search_text_pro.ScanningTextFilesService;
import com.telrilio.mymediapro.search_text_pro.SpinnerFileTypeAdapter;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class SearchFragment extends BaseFragment implements View.OnClickListener{
	
	private Spinner mTypeSpinner;
	private Spinner mMaxResultSpinner;
	private Spinner mSpinnerFilterBooks;
	private ArrayAdapter<String> mAdapterType;
	private ArrayAdapter<String> mAdapterMaxResult;
	private ArrayAdapter<String> mAdapterFilterBooks;
	private SpinnerFileTypeAdapter mAdapterFileType;
	
	private TextView mExpretionText;
	private TextView mStopScan;
	private TextView mProgressText;
	private TextView mProgressPercentText;
	private ProgressBar mProgressBar;
	private RelativeLayout mProgressContainer;
	private Spinner mFileTypeSpinner;
	/**
	 * The action string here only routes the broadcast to this fragment; the receiver tells events
	 * apart by the EXTRA_ACTION extra.
	 */
	private IntentFilter mBroadcastFilterUpdate = 
    		new IntentFilter("com.telrilio.fastsearchtextpro.BROADCAST_MAIN");	
	/**
	 * Both strings are built in onCreateView with padding spaces so the progress line needs no
	 * separators of its own.
	 */
	private String mScanningInProgressStr;
	private String mItemsStr;	
	/**
	 * Names of already scanned files for the current type, rebuilt by initSpinnerFilterBooks; when
	 * empty, performSearch opens the add-files dialog instead of searching.
	 */
	private ArrayList<String> mBooksList = new ArrayList<String>();
	/**
	 * Null means search every file; otherwise holds the title picked in the filter spinner.
	 */
	private String mFilterBook;
	/**
	 * Set from the max-result spinner position; stays 0 until that spinner reports a selection.
	 */
	private int mMaxResult;
	/**
	 * Equals the match-type spinner position and is passed unchanged in SearchParameters.type.
	 */
	private int mType;
	
	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver call in onCreateView; without it the receiver would
		// outlive the fragment.
		getActivity().unregisterReceiver(mOnResponceRequestUpdate);
		super.onDestroy();		
	}
	
    private BroadcastReceiver mOnResponceRequestUpdate = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("com.telrilio.mymediapro.EXTRA_ACTION");
			// Events that arrive before the progress views exist are ignored.
			if(mProgressContainer != null){
				if ("com.telrilio.fastsearchtextpro.ACTION_SCAN_DONE".equals(action)) {					
					mProgressContainer.setVisibility(View.GONE);									
					Toast.makeText(context, R.string.scanning_complete, Toast.LENGTH_SHORT).show();	
					// Rebuilds the filter spinner so newly scanned files become selectable right
					// after the scan.
					initSpinnerFilterBooks();								
				}else if ("com.telrilio.fastsearchtextpro.ACTION_SCAN_ABORT".equals(action)) {					
					mProgressContainer.setVisibility(View.GONE);					
					// An empty or missing detail gives the plain error toast; otherwise the detail
					// is shown on a second line.
					String errorText = intent.getStringExtra("EXTRA_PARAM");
					if(TextUtils.isEmpty(errorText)){
						Toast.makeText(context, R.string.scanning_error, Toast.LENGTH_SHORT).show();	
					}else {
						Toast.makeText(context, getString(R.string.scanning_error) + "\n" + errorText, Toast.LENGTH_SHORT).show();	
					}				
				}else if ("com.telrilio.fastsearchtextpro.ACTION_SCAN_IN_PROGRESS".equals(action)) {						
					String name = intent.getStringExtra("com.telrilio.mymediapro.EXTRA_NAME");
					// A missing percent defaults to 1, so the bar never reads zero while a scan
					// reports progress.
					int percent = intent.getIntExtra("com.telrilio.mymediapro.EXTRA_PERCENT", 1);
					int size = intent.getIntExtra("com.telrilio.mymediapro.EXTRA_SIZE", 0);	
					StringBuilder sb = new StringBuilder();
					// mItemsStr starts with a space and mScanningInProgressStr ends with one, so
					// size 12 and name b.pdf give "12", mItemsStr, a line break, then
					// mScanningInProgressStr and "b.pdf".
					sb.append(size).append(mItemsStr).append("\n")
					  .append(mScanningInProgressStr).append(name);	
					mProgressText.setText(sb.toString());
					mProgressPercentText.setText(percent + "%");
					mProgressBar.setProgress(percent);	
            		mProgressContainer.setVisibility(View.VISIBLE);				
				}	
			}
		}    	
    };		
    
    private void showAddScanningBook() {
    	// Type 4 searches all file types and has no per-type scan list, so no dialog is shown.
    	if(BaseActivity.mSearchType != 4){
	    	final Activity ctx = getActivity();
			// Lists only files of the current type that are not yet scanned, so the dialog offers
			// nothing twice.
			final ArrayList<FileModel> list = MySql.getNotScanningBooks(ctx, BaseActivity.mSearchType);
			View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_add_scanning_book, null);
			final ListView listView = (ListView) v.findViewById(R.id.list);
			Button selectAll = (Button) v.findViewById(R.id.selectAll);
			Button deselectAll = (Button) v.findViewById(R.id.deselectAll);
			final MultichoiseBookAdapter adapter = new MultichoiseBookAdapter(ctx, list);
			listView.setAdapter(adapter);
			
			
			selectAll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Marks every adapter position as selected, then redraws so the checkboxes
					// follow the adapter state.
					int size = adapter.getCount();
					for ( int i = 0; i<size; i++){
						adapter.add(i);		
						}
					adapter.notifyDataSetChanged();
				}
			});
			
			deselectAll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clears the adapter's selection, then unchecks only the rows currently
					// attached to the ListView.
					adapter.clear();
					int size = listView.getChildCount();
					for ( int i = 0; i<size; i++){
						((CheckBox)listView.getChildAt(i).findViewById(R.id.checkbox)).setChecked(false);
						
						}
				}
			});
			
			
			
			
		  	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);	
		  	
		  	
		  	// Titles cover types 0 to 3; any other value leaves the dialog untitled.
		  	if(BaseActivity.mSearchType == 0){
		  		builder.setTitle(R.string.scanning_txt);
		  	}else if(BaseActivity.mSearchType == 1){
		  		builder.setTitle(R.string.scanning_books);
		  	}else if(BaseActivity.mSearchType == 2){
		  		builder.setTitle(R.string.scanning_web);
		  	}else if(BaseActivity.mSearchType == 3){
			  	builder.setTitle(R.string.scanning_doc);
			}	  	
		  	
		  	// The positive button gets no listener here so it does not auto-dismiss; the real
		  	// handler is attached in onShow, letting an empty selection keep the dialog open.
		  	builder.setPositiveButton(R.string.start, null);
		  	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}
				});	
		  	final AlertDialog ad = builder.create();
		  	ad.setView(v);
		  	ad.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface dialog) {
					// getButton returns the button only once the dialog is shown, which is why the
					// handler is set inside onShow.
					Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							HashSet<FileModel> listSelected = adapter.getSelectedItems();							
	                        if(listSelected.isEmpty()){
	                        	Toast.makeText(getActivity(), R.string.msg_choose_books, Toast.LENGTH_SHORT).show();	
	                        }else {
	                        	// Defaults to the text-file scanner; types 1, 2 and 3 swap in the
	                        	// book, HTML and doc scanners.
	                        	Class<?> clz = ScanningTextFilesService.class;
								String action = "com.telrilio.fastsearchtextpro.ACTION_START_SCAN";
								if(BaseActivity.mSearchType == 0){
									Log.i("|||", "ScanningTextService");
									clz = com.telrilio.mymediapro.search_text_pro.ScanningTextFilesService.class;
								}else if(BaseActivity.mSearchType == 1){
									clz = com.telrilio.mymediapro.search_text_pro.ScanningBooksService.class;
									Log.i("|||", "ScanningBookService");
								}else if(BaseActivity.mSearchType == 2){
									clz = com.telrilio.mymediapro.search_text_pro.ScanningHtmlService.class;
									Log.i("|||", "ScanningHtmlService");
								}else if(BaseActivity.mSearchType == 3){
									clz = com.telrilio.mymediapro.search_text_pro.ScanningDocService.class;
									Log.i("|||", "ScanningHtmlService");
								}
								// Copies the selected set into an ArrayList, the form
								// putParcelableArrayListExtra needs; the service receives it under
								// EXTRA_PARAM.
								ArrayList<? extends Parcelable> bookList=  new  ArrayList <Parcelable>(listSelected); 
								getActivity().startService(new Intent(getActivity(),clz)
										.setAction(action)
										.putParcelableArrayListExtra("EXTRA_PARAM", bookList));
								// Shows progress at once, before the service sends its first
								// in-progress broadcast.
								mProgressContainer.setVisibility(View.VISIBLE);
								ad.dismiss();
	                        }					
						}

						private ArrayList<FileModel> getSelectedItems() {
							ArrayList<FileModel> listSelected = new ArrayList<FileModel>();
							int size = listView.getChildCount();
							for (int i = 0; i<size; i++){								
								CheckBox checkbox = ((CheckBox)listView.getChildAt(i).findViewById(R.id.checkbox));
								if(checkbox.isChecked()){	
									listSelected.add(adapter.getItem(i));
								}
							}
							return listSelected;
						}
					});
				}
			});    
		  	ad.show();

    	}
    
	}

	protected void initSpinnerType(View v) {
		String [] data = getResources().getStringArray(R.array.search_type);
		mAdapterType = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, data);
		mAdapterType
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTypeSpinner = (Spinner) v
				.findViewById(R.id.spinnerType);
		mTypeSpinner.setAdapter(mAdapterType);
		mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Saves the position so the next onCreateView restores it.
				MyUtils.putPrefInt(getActivity(), "SPINNER_POSITION_TYPE", position);
				if(position == 0){	
					mType = 0;
				}else {
					mType = position;

				}		
				// Positions 2 and 3 show HTML-formatted help for expression and wildcard matching;
				// all others hide the help text.
				if(position == 2){
					mExpretionText.setText(Html.fromHtml(getString(R.string.expretion_info)));
					mExpretionText.setVisibility(View.VISIBLE);
				}else if(position == 3){
					mExpretionText.setText(Html.fromHtml(getString(R.string.expretion_info_wildcard)));
					mExpretionText.setVisibility(View.VISIBLE);
				}else{
					mExpretionText.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		//Восстановление позиции спинера
		int typePosition = MyUtils.getPrefInt(getActivity(), "SPINNER_POSITION_TYPE", 0);
		// A stored index at or past the array length falls back to position 0.
		if(typePosition < data.length){
			mTypeSpinner.setSelection(typePosition);
		}else {
			mTypeSpinner.setSelection(0);
		}		
	}	
	
	protected void initSpinnerMaxResult(View v) {
		String [] data = getResources().getStringArray(R.array.max_result);
		mAdapterMaxResult = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, data);
		mAdapterMaxResult
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mMaxResultSpinner = (Spinner) v
				.findViewById(R.id.spinnerMaxResult);
		mMaxResultSpinner.setAdapter(mAdapterMaxResult);
		mMaxResultSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position maps to a fixed cap, e.g. position 3 gives 100; any position past 9
				// leaves the previous cap in place.
				MyUtils.putPrefInt(getActivity(), "SPINNER_MAX_RESULT", position);
				switch (position) {
				case 0:
					mMaxResult = 10;
					break;
				case 1:
					mMaxResult = 30;
					break;
				case 2:
					mMaxResult = 50;
					break;
				case 3:
					mMaxResult = 100;
					break;
				case 4:
					mMaxResult = 150;
					break;
				case 5:
					mMaxResult = 200;
					break;
				case 6:
					mMaxResult = 250;
					break;
				case 7:
					mMaxResult = 300;
					break;	
				case 8:
					mMaxResult = 400;
					break;
				case 9:
					mMaxResult = 500;
					break;	
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});	
		
		//Восстановление позиции спинера
		int typePosition = MyUtils.getPrefInt(getActivity(), "SPINNER_MAX_RESULT", 3);
		if(typePosition < data.length){
			mMaxResultSpinner.setSelection(typePosition);
		}else {
			mMaxResultSpinner.setSelection(0);
		}
	}
	
	
	protected void initSpinnerFileType(View v) {
		final String [] data = getResources().getStringArray(R.array.array_file_type);	
		final Activity ctx = getActivity();
		mAdapterFileType = new SpinnerFileTypeAdapter(ctx, data);
		mAdapterFileType
				.setDropDownViewResource(R.layout.row_spinner_image_dropdown);
		mFileTypeSpinner = (Spinner) v
				.findViewById(R.id.spinnerfileType);
		mFileTypeSpinner.setAdapter(mAdapterFileType);
		mFileTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The file type spinner writes the shared static type first, then rebuilds the
				// filter list for that type.
				MyUtils.putPrefInt(ctx, "SPINNER_POSITION_FILE_TYPE", position);
				BaseActivity.mSearchType = position;
					initSpinnerFilterBooks();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		//Восстановление позиции спинера
		BaseActivity.mSearchType = MyUtils.getPrefInt(ctx, "SPINNER_POSITION_FILE_TYPE", 0);
		if(BaseActivity.mSearchType < data.length){
			mFileTypeSpinner.setSelection(BaseActivity.mSearchType);
		}else {
			mFileTypeSpinner.setSelection(0);
		}		
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 20 carries speech recognizer results; each candidate phrase is offered
			// in a list dialog.
			case 20:
				if (resultCode == Activity.RESULT_OK) {
					ArrayList<String> result = data.getStringArrayListExtra(
							RecognizerIntent.EXTRA_RESULTS);
					if(result != null && result.size() > 0){
						Activity ctx = getActivity();
						final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						final ListView listView = new ListView(ctx);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, result);
						listView.setAdapter(adapter);
						// Tapping a phrase searches for it and closes the dialog through the ad
						// field, which is assigned below once the dialog exists.
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								performSearch(getActivity(), (String) parent.getItemAtPosition(position));
								ad.dismiss();
								
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();								
							}
						});
					  	ad = builder.create();
					  	ad.setView(listView);
					  	ad.show();
					  	Log.i("REQUEST_VOICE_SEARCH", result.toString());
					}else{
						Toast.makeText(getActivity(), R.string.nothing_found, Toast.LENGTH_SHORT).show();
					}
				}
				break;

			default:
				break;
		}
	}
	/**
	 * Holds the voice-result dialog so the list click listener, created before the dialog, can
	 * dismiss it.
	 */
	private AlertDialog ad = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_search, container, false);	
		
		
		// Trailing and leading spaces pad the words around the file name and count in the progress
		// line.
		mScanningInProgressStr = getString(R.string.scanning_in_progress) + " ";
		mItemsStr = " " + getString(R.string.items);

		
		mProgressContainer = (RelativeLayout) v.findViewById(R.id.progressContainer);	
		// Only the text-file scanner's state is checked when deciding to show progress on a fresh
		// view.
		if(ScanningTextFilesService.isScanning()){
			mProgressContainer.setVisibility(View.VISIBLE);					
		}
		mProgressText = (TextView) v.findViewById(R.id.progressText);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progress);
		mProgressPercentText = (TextView) v.findViewById(R.id.progressPercentText);
		
		// The fragment's onClick has no action, so taps on the progress container do nothing.
		mProgressContainer.setOnClickListener(this);

	    // Registered after the progress views are looked up, so the receiver can update them as
	    // soon as events arrive.
	    getActivity().registerReceiver(mOnResponceRequestUpdate, mBroadcastFilterUpdate);
	    // The filter spinner is looked up before init so initSpinnerFilterBooks can use it when
	    // the file type spinner reports a selection.
	    mSpinnerFilterBooks = (Spinner) v.findViewById(R.id.spinnerFilteBook);
	    
		init(v);
		return v;
	}

	private void init(View v) {
		// initSearch runs first so mExpretionText exists before the match-type listener can touch
		// it.
		initSearch(v);
		initSpinnerType(v);
		initSpinnerMaxResult(v);
		
		ImageButton infoButton = (ImageButton) v.findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyUtils.showInfoDialog(getActivity());				
			}
		});				
	}
	
	public Cursor getCursor(CharSequence str) {
		Activity ctx = getActivity();
		String whereClause = "name LIKE ? ";
		// The term is wrapped in wildcards, e.g. "ab" becomes "%ab%", matching names containing it
		// anywhere.
		String[] whereArgs = {"%" + str + "%" };				
		String[] projection = new String[] {
				BaseColumns._ID,			
				"name"
		};	
		return ctx.getContentResolver().query(MyProvider.SEARCH_URI,
				projection, whereClause, whereArgs, null);
	}

	/**
	 * Rebuilds the filter spinner for the current type: entry 0 is "all", then one entry per
	 * scanned file, mirrored in mBooksList without the "all" entry.
	 */
	public void initSpinnerFilterBooks() {
		Activity ctx = getActivity();
		// With no attached activity, for example after detach, nothing is rebuilt.
		if(ctx != null){
			ArrayList<String> data = new ArrayList<String>();
			data.add(getString(R.string.all_book));		
			String [] projection = {
					"title",
					"data"
			};
			mBooksList.clear();
			// The rebuilt spinner shows "all" at position 0, so the filter starts from all too.
			mFilterBook = null;
			
			String selection = "mime" + " = ?";
			String selectionArgs[] = null;
			//Поиск по всем типам файлов
			if(BaseActivity.mSearchType == 4){
				mAdapterFilterBooks = new ArrayAdapter<String>(ctx,
						android.R.layout.simple_spinner_item, data);
				mAdapterFilterBooks
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mSpinnerFilterBooks.setAdapter(mAdapterFilterBooks);
			}
			else{		
			
			
			//Текстовые файлы
			if(BaseActivity.mSearchType == 0){
				MyApp app = MyApp.getInstance();
				// Text files are read from every scanned row and kept only when the file name
				// passes isTextTypesScan.
				Cursor c = ctx.getContentResolver().query(MyProvider.SCANNING_BOOKS_URI, null, null, null, "title");
				if(c != null){
					if(c.moveToFirst()){
						do {
							String path = c.getString(c.getColumnIndex("data"));
							// Takes the text after the last slash, e.g. "/a/b/c.txt" gives
							// "c.txt"; with no slash lastIndexOf is -1 and the whole path is kept.
							String name = path.substring(path.lastIndexOf("/")+1, path.length());
							if(app.isTextTypesScan(name)){
								data.add(name);	
								mBooksList.add(name);	
							}				
						} while (c.moveToNext());
					}
					c.close();
				}
			//PDF Files
			}else if(BaseActivity.mSearchType == 1){
				// Types 1 to 3 select rows by a single mime value: PDF, HTML or Word.
				selectionArgs = new String[] {"application/pdf" };
			//HTML				
			}else if(BaseActivity.mSearchType == 2){
				selectionArgs = new String[] {"text/html" };
			//Doc Files	
			}else if(BaseActivity.mSearchType == 3){
				selectionArgs = new String[] {"application/msword" };
			}

			// Rows come back sorted by title; each title is added both to the spinner data and to
			// mBooksList.
			Cursor cursor = ctx.getContentResolver().query(MyProvider.SCANNING_BOOKS_URI, projection,
					selection, selectionArgs, "title");
			if(cursor != null) {
				if(cursor.getCount() != 0){
					if(cursor.moveToFirst()){
						do {
							String name = cursor.getString(cursor.getColumnIndex("title"));	
							cursor.getString(cursor.getColumnIndex("data"));	
							data.add(name);		
							mBooksList.add(name);	
						} while (cursor.moveToNext());
					}				
				}
				cursor.close();
			}
			mAdapterFilterBooks = new ArrayAdapter<String>(ctx,
					android.R.layout.simple_spinner_item, data);
			mAdapterFilterBooks
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			mSpinnerFilterBooks.setAdapter(mAdapterFilterBooks);
			mSpinnerFilterBooks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				// The first call is skipped; the rebuild above has already reset mFilterBook to all.
				private boolean isFirstCall = true;
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					//Игнорирование первого вызова 
					if(isFirstCall){
						isFirstCall = false;
					}else{				
						//Искать по всем файлам
						if(position == 0){
							mFilterBook = null;		
						}else {
							mFilterBook = (String) parent.getItemAtPosition(position);
						}
					}			
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {			
				}
			});
		  }
		}
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	public void onMenuButtonPressed() {
		// Opening the add-files dialog from the menu follows the same rules as everywhere else,
		// including no dialog for type 4.
		showAddScanningBook();	
	}


	public void showAddScanning(){
		showAddScanningBook();
	}
	

	private void initSearch(View v) {
		initSpinnerFileType(v);
		mExpretionText = (TextView) v.findViewById(R.id.expretionText);		
		mStopScan = (TextView) v.findViewById(R.id.stopScan);

		
		mStopScan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Activity ctx = getActivity();
				final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(R.string.stop_scan);
				builder.setMessage(R.string.stop_scan_msg);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stopping always goes through the text-file scanner's stopScan, whatever
						// type is being scanned.
						ScanningTextFilesService.stopScan(ctx);							
					}
				});
				
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();			
					}
			 	});
				builder.create().show();
			}
		});						
		// Repeats the lookup done in onCreateView and finds the same view.
		mSpinnerFilterBooks = (Spinner) v.findViewById(R.id.spinnerFilteBook);
	}

	/**
	 * Routes a query three ways: empty shows a toast, type 4 opens the all-types search, and
	 * otherwise the per-type search needs scanned files first.
	 */
	public void performSearch(Activity ctx, String query) {
		
		if(TextUtils.isEmpty(query)){
			Toast.makeText(ctx, R.string.empty_query, Toast.LENGTH_SHORT).show();
		}else if(BaseActivity.mSearchType == 4){
			// The all-types search gets no file filter or file list, only match type, cap and
			// query.
			SearchParameters param = new SearchParameters();
			param.type = mType;	
			param.maxResult = mMaxResult;
			param.query = query;
			
			ctx.startActivity(new Intent(ctx, SearchAllActivity.class)
				.putExtra("EXTRA_PARAM", param)
				.putExtra("EXTRA_TYPE", BaseActivity.mSearchType)
				)
				;
			ctx.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);	
		}else if(mBooksList.isEmpty()){
			showAddScanningBook();
		}
		else{
			SearchParameters param = new SearchParameters();
			param.type = mType;	
			param.filterBook = mFilterBook;	
			param.maxResult = mMaxResult;
			param.query = query;
			// The per-type search also gets the file filter and the full list of scanned names.
			ctx.startActivity(new Intent(ctx, SearchActivity.class)
			.putExtra("EXTRA_PARAM", param)
			.putExtra("EXTRA_TYPE", BaseActivity.mSearchType)
			.putStringArrayListExtra("EXTRA_BOOKS_LIST", mBooksList)
			)
			;
			ctx.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);	
		}
	}	
}
