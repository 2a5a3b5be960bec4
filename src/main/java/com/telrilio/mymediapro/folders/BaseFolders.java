/*
 * A fragment that lists the folders holding media of one MediaType, as a list or a grid depending
 * on MySettings.layoutFolders. The folder list comes from FoldersLoader through the LoaderManager,
 * and loaderCallback hands the result to a new FoldersAdapter. A tap outside selection mode stores
 * the folder in sCurrentFolder. It then opens the matching per-type folder fragment with the
 * folder's ids and broadcasts the folder name as a title. Long taps and taps in selection mode
 * only change row selection in the adapter.
 */
package com.telrilio.mymediapro.folders;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter.FoldersAdapter;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.BaseFragment;
import com.telrilio.mymediapro.model.FolderModel;
import com.telrilio.mymediapro.model.MediaType;

import java.util.ArrayList;

public class BaseFolders extends BaseFragment {

	private AbsListView mListView;
	/**
	 * Static and shared by every instance, so the last folder opened from any BaseFolders stays
	 * visible to other code after this fragment is gone.
	 */
	public static volatile FolderModel sCurrentFolder;

	// Adapter properties
	private FoldersAdapter mAdapter;

	/**
	 * Read from the arguments in onCreate, defaulting to MUSIC when there are none, and used both
	 * to pick the loader id and to build the loader.
	 */
	private MediaType mCurrentType;
	private int mLayoutPosition;

	private void initListView(Activity ctx, ArrayList<FolderModel> folders) {
		mAdapter = new FoldersAdapter(ctx, folders);

		mListView.setAdapter(mAdapter);
	}

	/**
	 * The type is stored under "EXTRA_PAGE", the same key onCreate reads back, so arguments
	 * survive fragment re-creation.
	 */
	public static BaseFolders createInstance(MediaType type) {
		BaseFolders frag = new BaseFolders();

		Bundle b = new Bundle();
		b.putSerializable("EXTRA_PAGE", type);

		frag.setArguments(b);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arg = getArguments();
		if (arg != null)
			mCurrentType = (MediaType) arg.getSerializable("EXTRA_PAGE");
		else
			mCurrentType = MediaType.MUSIC;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = R.layout.fragment_list;
		mLayoutPosition = MySettings.layoutFolders;

		// Values 1, 2 and 3 pick fragment_grid_2, fragment_grid_3 and fragment_grid_4. Zero or any
		// other value keeps fragment_list.
		switch (mLayoutPosition) {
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
			break;
		}
		View rootView = inflater.inflate(layout, container, false);

		// Every one of the four layouts must contain an AbsListView with id grid, or the listener
		// calls below fail.
		mListView = (AbsListView) rootView.findViewById(R.id.grid);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mAdapter.isSelectedMode()) {
					mAdapter.setSelectedRowOnClick(view);

				} else {
					FolderModel fm = (FolderModel) parent.getItemAtPosition(position);
					sCurrentFolder = fm;
					MediaType type = fm.getType();
					String name = fm.getName();

					Fragment frag;
					String ids = fm.getIds();
					Log.i("ids", ids + "");

					// The folder's own type picks the fragment class, each receiving the same ids
					// string. An unmatched type returns before the broadcast, so the title and
					// page stay unchanged.
					switch (type) {
					case MUSIC:
						frag = FoldersMusic.createInstance(ids);
						break;
					case VIDEO:
						frag = FoldersVideo.createInstance(ids);
						break;
					case PHOTO:
						frag = FoldersImage.createInstance(ids);
						break;
					case FILES:
						frag = FoldersFile.createInstance(ids);
						break;
					case ALL_TYPES:
						frag = FoldersAllTypes.createInstance(ids);
						break;

					default:
						return;
					}

					// setAction replaces the action given to the constructor, so receivers see
					// com.telrilio.mymediapro.ACTION_BASE_FOLDERS with the folder name as title.
					getActivity().sendBroadcast(
							new Intent("ACTION_UPDATE_MAIN_FOLDERS").setAction(
									"com.telrilio.mymediapro.ACTION_BASE_FOLDERS").putExtra("title", name));
					addPageContainer(frag, ids);
				}
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mAdapter.setSelectedRowOnLongClick(view);
				// Returning false leaves the long-press event unconsumed by this listener.
				return false;
			}
		});
		// The loader id is the type's hashCode, so each type gets its own loader. forceLoad is
		// needed because the loader from FoldersLoader does not start itself, and it reloads each
		// time the view is rebuilt.
		getLoaderManager().initLoader(mCurrentType.hashCode(), savedInstanceState, loaderCallback).forceLoad();
		return rootView;
	}

	private LoaderManager.LoaderCallbacks<ArrayList<FolderModel>> loaderCallback = new LoaderManager.LoaderCallbacks<ArrayList<FolderModel>>() {

		@Override
		public void onLoaderReset(Loader<ArrayList<FolderModel>> loader) {
		}

		@Override
		public void onLoadFinished(Loader<ArrayList<FolderModel>> loader, ArrayList<FolderModel> folders) {
			Activity ctx = getActivity();
			// A result arriving after the fragment has left its activity is dropped. An empty
			// result only shows a toast, so mAdapter can stay null, which filter and callers of
			// getAdapter must allow for.
			if (ctx != null) {
				if (folders.isEmpty()) {
					Toast.makeText(ctx, R.string.nothing_found, Toast.LENGTH_SHORT).show();
				} else {
					initListView(ctx, folders);
				}
			}

		}

		@Override
		public Loader<ArrayList<FolderModel>> onCreateLoader(int id, Bundle args) {
			return FoldersLoader.init(getActivity(), mCurrentType);
		}
	};

	/**
	 * Does nothing until a non-empty load has created the adapter.
	 */
	public void filter(String key) {
		if (mAdapter != null)
			mAdapter.getFilter().filter(key);
	}

	public FoldersAdapter getAdapter() {
		return mAdapter;
	}

}
