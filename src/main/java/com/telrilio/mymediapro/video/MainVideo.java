/*
 * Builds the video section's header page: it starts an activity-level loader for video albums,
 * fills a type spinner with the result and offers a sort dialog. Picking a spinner entry stores
 * its position and name in preferences and swaps in a VideosMedia page for that album. Picking a
 * different sort row rebuilds the current VideosMedia page from those stored preferences.
 * onCreateView must run first, because it sets mTypeSpinner and starts the load whose callback
 * calls initSpinnerType.
 */
package com.telrilio.mymediapro.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter_spinner.SpinnerVideoAdapter;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.MainBase;
import com.telrilio.mymediapro.loader.SqlLoader;
import com.telrilio.mymediapro.model.AlbumsModel;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.ArrayList;

public class MainVideo extends MainBase {
	/**
	 * The id comes from the class-name hash, which gives this loader a fixed key in the activity's
	 * LoaderManager; initLoader hands back an existing loader registered under the same key.
	 */
	private static final int LOADER_INIT_ID = "MainVideo".hashCode();
	
	/**
	 * Albums shown in the spinner. The list is replaced wholesale when a load finishes and reset
	 * to empty in onDestroy.
	 */
	private ArrayList<AlbumsModel> listAlbums = new ArrayList<AlbumsModel>();

	private LoaderManager.LoaderCallbacks<ArrayList<AlbumsModel>> loaderCallback = new LoaderManager.LoaderCallbacks<ArrayList<AlbumsModel>>() {

		@Override
		public void onLoaderReset(Loader<ArrayList<AlbumsModel>> loader) {
		}

		@Override
		public void onLoadFinished(Loader<ArrayList<AlbumsModel>> loader, ArrayList<AlbumsModel> albums) {
			// The loader lives in the activity, so it may finish after this page was replaced.
			if(!isAdded())
				return;
			// A null result keeps the previous list, so the spinner is still rebuilt, from old or
			// empty data.
			if(albums != null)
				listAlbums = albums;
			initSpinnerType();
		}

		@Override
		public Loader<ArrayList<AlbumsModel>> onCreateLoader(int id, Bundle args) {
			// Built with the application context, so the loader keeps no reference to this
			// activity.
			return SqlLoader.initVideosAlbums(getActivity().getApplicationContext());
		}
	};
	
	@Override
	public void showSort() {
		final Activity ctx = getActivity();
		String[] data = getResources().getStringArray(R.array.entries_media_sort_video);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		View view = LayoutInflater.from(ctx).inflate(R.layout.fragment_list, null);
		ListView list = (ListView) view.findViewById(R.id.grid);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_single_choice, data);
		// Sort index in effect before the dialog opens; it is compared with the clicked row to
		// decide whether the shown page must be rebuilt.
		final int oldPos = MySettings.sortPositionVideo;
		
		builder.setTitle(getString(R.string.order_video));
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The inflated view is attached before show, so its ListView can be wired after the dialog
		// is already visible.
		final AlertDialog alertDialog = builder.setView(view).create();
		alertDialog.show();
		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The choice is saved even when the same row is picked again; only a different row
				// triggers a rebuild.
				MySettings.instance.setCurrentSortVideo(ctx, position);

				// refresh view listview
				if(oldPos != position) {
					// Only a VideosMedia page in the container is replaced, for example after a
					// change from sort 0 to sort 2. A fresh instance is built from the stored
					// album position and name, and its initList restarts the cursor loader.
					Fragment frag = getFragmentManager().findFragmentById(R.id.conteiner);
					if(frag != null) {
						Class<?> clz = frag.getClass(); 
						if(clz == VideosMedia.class) {
							int pos = MyUtils.getPrefInt(getActivity(), "SPINNER_POSITION_TYPE_VIDEO_INT", 0);
				    		String name = MyUtils.getPrefString(getActivity(), "SPINNER_POSITION_TYPE_VIDEO_STRING", "");
				    		Log.i("onItemSelected images", position+ "\t" + name);
							changePage(VideosMedia.createInstance(pos, name));
						}
					}
				}
				alertDialog.dismiss();
			}
        });
        // The stored index is checked only when it falls inside the entries array.
        if(MySettings.sortPositionVideo < adapter.getCount()) {
            list.setItemChecked(MySettings.sortPositionVideo, true);
        }
	}
	
	
	public void onDestroy() {
		listAlbums = new ArrayList<AlbumsModel>();
		super.onDestroy();
	};
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // mTypeSpinner must be set before the loader below can finish and call initSpinnerType.
        mTypeSpinner = (Spinner) rootView.findViewById(R.id.spinnerType);
		mMenuButton.setImageResource(R.drawable.ic_video);
		
		// initLoader may return a loader kept in the activity from an earlier view; forceLoad
		// makes it query again anyway.
		getActivity().getLoaderManager().initLoader(LOADER_INIT_ID, savedInstanceState, loaderCallback).forceLoad();
        return rootView;
    }
	
    ///////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////    Spinner View   ///////////////////////////////////////
    /**
     * initialize spinner view types video
     */
    protected void initSpinnerType() {
		// A new adapter is built on each finished load, so the spinner always reflects the latest
		// album list.
		SpinnerVideoAdapter adapter = new SpinnerVideoAdapter(getActivity(), listAlbums);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSpinner.setAdapter(adapter);
		mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				AlbumsModel am = (AlbumsModel) parent.getItemAtPosition(position);
				String name = am.name;
				
				// These two preferences are the ones showSort reads back when it rebuilds the page
				// after a sort change.
				MyUtils.putPrefInt(getActivity(), "SPINNER_POSITION_TYPE_VIDEO_INT", position);
				MyUtils.putPrefString(getActivity(), "SPINNER_POSITION_TYPE_VIDEO_STRING", name);
				Log.i("onItemSelected images", position + "\t" + name);

				// we send title of types
				changePage(VideosMedia.createInstance(position, name));
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Restores the last album position, falling back to the first entry when the album count
		// has shrunk; for example, stored 5 with 3 albums selects 0.
		int typePosition = MyUtils.getPrefInt(getActivity(), "SPINNER_POSITION_TYPE_VIDEO_INT", 0);
		if (typePosition < adapter.getCount()) {
			mTypeSpinner.setSelection(typePosition);
		} else {
			mTypeSpinner.setSelection(0);
		}

	}


}
