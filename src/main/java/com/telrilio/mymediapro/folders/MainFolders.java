/*
 * Builds the header of the folder browser and decides which folder page is shown. A type spinner
 * offers music, video, images, documents, all files or bookmarks; each choice is saved as a
 * preference and swaps the page through changePage. A receiver registered in onCreate and
 * unregistered in onDestroy switches the header between top-level mode (spinner, sort, filter) and
 * single-folder mode (title, bookmark button), or rebuilds the spinner. The sort dialog writes the
 * folder sort position to MySettings and rebuilds the spinner when it changes. The bookmark button
 * adds BaseFolders.sCurrentFolder to bookmarks after confirmation.
 */
package com.telrilio.mymediapro.folders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter_spinner.SpinnerFolderAdapter;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.MainBase;
import com.telrilio.mymediapro.bookmarks.BookmarksFolder;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.model.FolderModel;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.util.MyUtils;

public class MainFolders extends MainBase {

	/**
	 * Registered in onCreate, before onCreateView has found the views, so every header view is
	 * null-checked and a broadcast arriving earlier is ignored.
	 */
	private BroadcastReceiver mOnResponceRequestUpdate = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!TextUtils.isEmpty(action) && mTypeSpinner != null && mLogo != null && mFilterButton != null && mFilterClose != null
					&& mSortButton != null && mBookmarkButton != null) {

				// Entering a folder: performClick runs the filter-close button's own listener, and
				// the title comes from the "title" extra. The bookmark button is hidden when
				// "hide_bookmark" is true; otherwise updateBookmarkButton decides whether to show
				// it.
				if (action.equals("com.telrilio.mymediapro.ACTION_BASE_FOLDERS")) {
					mFilterClose.performClick();
					mFilterButton.setVisibility(View.GONE);
					mSortButton.setVisibility(View.GONE);
					mLogo.setVisibility(View.VISIBLE);
					mLogo.setText(intent.getStringExtra("title"));
					mTypeSpinner.setVisibility(View.GONE);
					boolean isHideBookmark = intent.getBooleanExtra("hide_bookmark", false);
					if (isHideBookmark) {
						mBookmarkButton.setVisibility(View.GONE);
					} else {
						updateBookmarkButton();
					}
				} else if (action.equals("com.telrilio.mymediapro.ACTION_MAIN_FOLDERS")) {
					mTypeSpinner.setVisibility(View.VISIBLE);
					mLogo.setText("");
					mLogo.setVisibility(View.GONE);
					mBookmarkButton.setVisibility(View.GONE);
					mSortButton.setVisibility(View.VISIBLE);
					mFilterButton.setVisibility(View.VISIBLE);
				} else if (action.equals("com.telrilio.mymediapro.ACTION_UPDATE_FOLDERS")) {
					initSpinnerType();
					Log.i("|||", "update folders");
				}

			}

		}

	};

	private TextView mLogo;
	private ImageButton mBookmarkButton;
	private IntentFilter mBroadcastFilterUpdate;
	/**
	 * Media type of the last spinner choice from 0 to 4, passed to BaseFolders.createInstance.
	 */
	private MediaType mCurrentType;

	/**
	 * Show Sort dialog
	 */
	@Override
	public void showSort() {

		final Activity ctx = getActivity();
		final String[] data = getResources().getStringArray(R.array.entries_media_sort_folder);
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		final View view = LayoutInflater.from(ctx).inflate(R.layout.fragment_list, null);

		final ListView list = (ListView) view.findViewById(R.id.grid);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_single_choice, data);

		// Captured before any click so the list is rebuilt only when the choice differs; picking
		// the same entry still saves it and closes the dialog.
		final int oldPos = MySettings.sortPositionFolder;

		builder.setTitle(getString(R.string.order_folder));

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		final AlertDialog alertDialog = builder.setView(view).create();
		alertDialog.show();

		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				MySettings.instance.setCurrentSortFolder(ctx, position);
				if (oldPos != position) {
					initSpinnerType();
				}
				alertDialog.dismiss();

			}
		});

		// A stored position past the end of the entries (for example 5 with five entries) is left
		// unchecked.
		if (MySettings.sortPositionFolder < adapter.getCount()) {
			list.setItemChecked(MySettings.sortPositionFolder, true);
		}

	}

	/**
	 * Shows the bookmark button only if the database has no bookmark for the current folder.
	 */
	private void updateBookmarkButton() {

		final FolderModel fm = BaseFolders.sCurrentFolder;
		final Activity ctx = getActivity();

		if (fm != null && ctx != null) {

			boolean result = MySql.checkIfBookmarkFolderExist(ctx, fm);
			// The folder may have changed while the database was queried; the button is updated
			// only if the static current folder is still the one checked.
			if (fm.equals(BaseFolders.sCurrentFolder) && mBookmarkButton != null) {

				if (!result) {
					mBookmarkButton.setVisibility(View.VISIBLE);
				} else {
					mBookmarkButton.setVisibility(View.GONE);
				}

			}

		}

	}

	/**
	 * @see android.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// Matches the registration in onCreate; the receiver is held by the activity, so it must
		// be removed when the fragment is destroyed.
		getActivity().unregisterReceiver(mOnResponceRequestUpdate);
		super.onDestroy();
	}

	/**
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// One filter carries all four actions this fragment listens for.
		mBroadcastFilterUpdate = new IntentFilter("ACTION_UPDATE_MAIN_FOLDERS");
		mBroadcastFilterUpdate.addAction("com.telrilio.mymediapro.ACTION_BASE_FOLDERS");
		mBroadcastFilterUpdate.addAction("com.telrilio.mymediapro.ACTION_MAIN_FOLDERS");
		mBroadcastFilterUpdate.addAction("com.telrilio.mymediapro.ACTION_UPDATE_FOLDERS");

		getActivity().registerReceiver(mOnResponceRequestUpdate, mBroadcastFilterUpdate);

	}

	/**
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
	 *      android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout id is set before super.onCreateView is called; the root view it returns is
		// then searched for this fragment's buttons, title and spinner.
		mLayout = R.layout.fragment_main_folders;
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		mMenuButton = (ImageButton) rootView.findViewById(R.id.menuButton);
		mBookmarkButton = (ImageButton) rootView.findViewById(R.id.bookmarkButton);
		mLogo = (TextView) rootView.findViewById(R.id.logo);
		mMenuButton.setImageResource(R.drawable.ic_folders);
		mBookmarkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The folder and activity are captured at click time, so OK bookmarks the folder
				// shown when the button was pressed.
				final FolderModel fm = BaseFolders.sCurrentFolder;

				if (fm != null) {
					final String name = fm.getName();

					final Activity context = getActivity();
					if (context != null) {

						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						String msg = context.getString(R.string.add_to_bookmark_msg) + name + " ?";
						builder.setTitle(R.string.add_to_bookmark_title);
						builder.setMessage(msg);

						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// Hidden at once so it cannot be pressed again, while the database
								// insert runs on a new thread off the UI thread.
								mBookmarkButton.setVisibility(View.GONE);

								new Thread(new Runnable() {
									@Override
									public void run() {
										MySql.addToBookmarkFolder(context, fm);
									}
								}).start();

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
				}

			}

		});

		mMenuButton.setOnClickListener(this);

		// Must be assigned before initSpinnerType, which uses mTypeSpinner directly.
		mTypeSpinner = (Spinner) rootView.findViewById(R.id.spinnerType);
		initSpinnerType();

		return rootView;
	}

	protected void initSpinnerType() {

		// The order of these six labels must match the switch cases 0 to 5 below; reordering one
		// requires reordering the other.
		final String[] data = { getString(R.string.music), getString(R.string.video), getString(R.string.images), getString(R.string.document),
				getString(R.string.all_files), getString(R.string.bookmarks) };
		mAdapterType = new SpinnerFolderAdapter(getActivity(), data);

		// Specify the layout to use when the list of choices appears
		mAdapterType.setDropDownViewResource(R.layout.row_spinner_image_dropdown);

		// Apply the adapter to the spinner
		mTypeSpinner.setAdapter(mAdapterType);

		mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// GET THE TYPE ON THE CURRENT POSITION
				switch (position) {
				case 0:
					mCurrentType = MediaType.MUSIC;
					break;
				case 1:
					mCurrentType = MediaType.VIDEO;
					break;
				case 2:
					mCurrentType = MediaType.PHOTO;
					break;
				case 3:
					mCurrentType = MediaType.FILES;
					break;
				case 4:
					mCurrentType = MediaType.ALL_TYPES;
					break;
				// Bookmarks has no media type: the position is saved, BookmarksFolder is opened,
				// and the early return skips creating a BaseFolders page.
				case 5:
					MyUtils.putPrefInt(getActivity(), "SPINNER_POSITION_FOLDERS", position);
					changePage(new BookmarksFolder());
					return;
				default:
					break;
				}

				// Saved so that the next spinner rebuild restores this choice.
				MyUtils.putPrefInt(getActivity(), "SPINNER_POSITION_FOLDERS", position);

				changePage(BaseFolders.createInstance(mCurrentType));

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		// Defaults to 0 (music) when nothing has been saved.
		int typePosition = MyUtils.getPrefInt(getActivity(), "SPINNER_POSITION_FOLDERS", 0);
		mTypeSpinner.setSelection(typePosition);

		// A stored position at or above the entry count, for example 7 with six entries, falls
		// back to 0.
		if (typePosition < mAdapterType.getCount()) {
			mTypeSpinner.setSelection(typePosition);
		} else {
			mTypeSpinner.setSelection(0);
		}
	}

}
