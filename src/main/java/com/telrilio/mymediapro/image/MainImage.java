/*
 * Builds the images page. On view creation it forces the activity-level album loader. When the
 * album list arrives, it inserts a GIFs row and rebuilds the type spinner. Selecting a spinner row
 * saves its position and swaps the content fragment through openAlbum. The sort dialog stores the
 * chosen order and reopens the album on screen so the list picks it up. Row indexes matter
 * throughout: 0 is all images, 1 the GIFs, and 2 onward the buckets.
 */
package com.telrilio.mymediapro.image;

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
import com.telrilio.mymediapro.adapter_spinner.SpinnerImageAdapter;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.MainBase;
import com.telrilio.mymediapro.loader.SqlLoader;
import com.telrilio.mymediapro.model.AlbumsModel;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.ArrayList;

/**
 * Images page: an album spinner ("all images", the GIFs, then one row per bucket) above the
 * image grid.
 */
public class MainImage extends MainBase {
	/**
	 * Loader id on the activity's LoaderManager, from the class name's hash.
	 */
	private static final int LOADER_INIT_ID = "MainImage".hashCode();

	/**
	 * Rows backing the spinner. Each load replaces the whole list instead of editing it in place,
	 * and onDestroy resets it.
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
			if(albums != null) {
				// A copy, since the loader may hand the same list again. The GIFs row goes right
				// after "all images": SpinnerImageAdapter shows no count on either.
				listAlbums = new ArrayList<AlbumsModel>(albums);
				AlbumsModel gif = new AlbumsModel();
				gif.name = getString(R.string.animation_gif);
				// Math.min keeps the insert index valid. On an empty list the GIFs row goes to
				// index 0; otherwise it lands at 1, so [all, Camera, Download] becomes [all, GIFs,
				// Camera, Download].
				listAlbums.add(Math.min(1, listAlbums.size()), gif);
			}
			// Runs even when albums is null, so the spinner is then rebuilt from whatever
			// listAlbums already held.
			initSpinnerType();
		}

		@Override
		public Loader<ArrayList<AlbumsModel>> onCreateLoader(int id, Bundle args) {
			return SqlLoader.initImagesAlbums(getActivity().getApplicationContext());
		}
	};

	@Override
	public void showSort() {
		final Activity ctx = getActivity();
		String[] data = getResources().getStringArray(R.array.entries_media_sort_image);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		View view = LayoutInflater.from(ctx).inflate(R.layout.fragment_list, null);
		ListView list = (ListView) view.findViewById(R.id.grid);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_single_choice, data);
		// Captured before any click so the item listener can tell a real change from a tap on the
		// current order, which only saves and closes.
		final int oldPos = MySettings.sortPositionImage;

		builder.setTitle(getString(R.string.order_photo));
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
				MySettings.instance.setCurrentSortImage(ctx, position);

				// Reopens the album shown, so the new order applies to it.
				if(oldPos != position) {
					Fragment frag = getFragmentManager().findFragmentById(R.id.conteiner);
					if(frag != null) {
						Class<?> clz = frag.getClass();
						// The spinner index decides the fragment type in openAlbum, so the same
						// index and its row item rebuild the page with the new order.
						int pos = mTypeSpinner.getSelectedItemPosition();
						// Only these two list fragments are rebuilt; other content in the
						// container is left alone. pos is -1 when nothing is selected.
						if((clz == ImagesMedia.class || clz == ByAlbumImages.class) && pos >= 0) {
							openAlbum(pos, (AlbumsModel) mTypeSpinner.getItemAtPosition(pos));
						}
					}
				}
				alertDialog.dismiss();
			}
		});
		// The saved order is checked only when it falls within the entries; otherwise the list
		// opens with no row checked.
		if(MySettings.sortPositionImage < adapter.getCount()) {
			list.setItemChecked(MySettings.sortPositionImage, true);
		}
	}

	public void onDestroy() {
		listAlbums = new ArrayList<AlbumsModel>();
		super.onDestroy();
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		mTypeSpinner = (Spinner) rootView.findViewById(R.id.spinnerType);
		mMenuButton.setImageResource(R.drawable.ic_photos);

		// initLoader creates the loader through onCreateLoader only the first time this id is used
		// on the activity and reuses it after that. forceLoad makes it query again on every view
		// creation, so returning to the page refreshes the albums. savedInstanceState goes in as
		// args, but onCreateLoader never reads them.
		getActivity().getLoaderManager().initLoader(LOADER_INIT_ID, savedInstanceState, loaderCallback).forceLoad();
		return rootView;
	}

	/**
	 * The two first rows (all images, GIFs) are ImagesMedia lists, the others one bucket each.
	 */
	private void openAlbum(int position, AlbumsModel am) {
		// Index 0 or 1 is passed to ImagesMedia as is, together with the row name. Bucket rows
		// pass the bucket id from the loader instead.
		if(position < 2) {
			changePage(ImagesMedia.createInstance(position, am.name));
		} else {
			changePage(ByAlbumImages.newInstance(am.id, am.name));
		}
	}

	/**
	 * initialize spinner view of the image albums
	 */
	protected void initSpinnerType() {
		// A fresh adapter and listener are installed on every load. The selection made below
		// reaches onItemSelected, which is what opens an album.
		SpinnerImageAdapter adapterType = new SpinnerImageAdapter(getActivity(), listAlbums);
		mTypeSpinner.setAdapter(adapterType);
		mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				AlbumsModel am = (AlbumsModel) parent.getItemAtPosition(position);

				// Only the int position is read back in this class. Because it indexes rows, a
				// bucket added or removed between loads can make it restore a different album.
				MyUtils.putPrefInt(getActivity(), "SPINNER_POSITION_TYPE_IMAGE_INT", position);
				MyUtils.putPrefString(getActivity(), "SPINNER_POSITION_TYPE_IMAGE_STRING", am.name);
				Log.i("onItemSelected images", position + "\t" + am.name);
				openAlbum(position, am);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Falls back to row 0, all images, when the saved index is past the end, e.g. a saved 5
		// with only four rows.
		int typePosition = MyUtils.getPrefInt(getActivity(), "SPINNER_POSITION_TYPE_IMAGE_INT", 0);
		if (typePosition < adapterType.getCount()) {
			mTypeSpinner.setSelection(typePosition);
		} else {
			mTypeSpinner.setSelection(0);
		}
	}

}
