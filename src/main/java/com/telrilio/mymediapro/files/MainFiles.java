/*
 * Hosts the documents section. It has a spinner of document types and a sort dialog, and each one
 * swaps in a new FilesMedia page. The spinner's position and label are saved in preferences. The
 * sort dialog reads them back, so it can rebuild the page with the same type after the sort
 * changes.
 */
package com.telrilio.mymediapro.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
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
import com.telrilio.mymediapro.adapter_spinner.SpinnerFilesAdapter;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.base.MainBase;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.ArrayList;

public class MainFiles extends MainBase {

	@Override
	public void showSort() {
		final Activity ctx = getActivity();
		String[] data = getResources().getStringArray(
				R.array.entries_media_sort_image);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		View view = LayoutInflater.from(ctx).inflate(R.layout.fragment_list,
				null);
		final ListView list = (ListView) view.findViewById(R.id.grid);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
				android.R.layout.simple_list_item_single_choice, data);

		// Captured before the dialog opens, so a tap on the already active order only closes the
		// dialog.
		final int oldPos = MySettings.sortPositionFiles;
		builder.setTitle(getString(R.string.order_document));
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
			public void onItemClick(AdapterView< ? > parent, View view,
					int position, long id) {
				// The new order is saved before the page is rebuilt, because the new FilesMedia
				// reads its sort fields when it queries.
				MySettings.instance.setCurrentSortFiles(ctx, position);
				if (oldPos != position) {
					Fragment frag = getFragmentManager().findFragmentById(
							R.id.conteiner);
					if (frag != null) {
						Class< ? > clz = frag.getClass();
						// The exact class is compared, so a subclass of FilesMedia in the
						// container is not replaced.
						if (clz == FilesMedia.class) {
							int positionType = MyUtils.getPrefInt(getActivity(), "SPINNER_POSITION_TYPE_FILES_INT", 0);
							String nameType = MyUtils.getPrefString(getActivity(), "SPINNER_POSITION_TYPE_FILES_STRING", "");
							Log.i("onItemSelected images", position + "\t" + nameType);

							changePage(FilesMedia.createInstance(positionType, nameType));
						}
					}
				}
				alertDialog.dismiss();
			}
		});
		// A stored position can be beyond the sort entries; it is then left unchecked instead of
		// being passed to setItemChecked.
		if (MySettings.sortPositionFiles < adapter.getCount()) {
			list.setItemChecked(MySettings.sortPositionFiles, true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		mTypeSpinner = (Spinner) rootView.findViewById(R.id.spinnerType);
		
		mMenuButton.setImageResource(R.drawable.ic_files);
				
		// mTypeSpinner must be found first, since initSpinnerType sets its adapter and selection.
		initSpinnerType();
		return rootView;
	}
	
	protected void initSpinnerType() {		
		ArrayList<String> list = new ArrayList<String>();
		// The "all" entry sits at index 0 ahead of the entries_files array, so each spinner
		// position equals the id that FilesMedia expects.
		list.add(getString(R.string.all_docs));
		String[] types = getResources().getStringArray(R.array.entries_files);
		for (String string : types) {
			list.add(string);
		}		
		mAdapterType = new SpinnerFilesAdapter(getActivity(), list);
		mAdapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTypeSpinner.setAdapter(mAdapterType);
		mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView< ? > parent, View view, int position, long id) {
				String name = (String) parent.getItemAtPosition(position);
				MyUtils.putPrefInt(getActivity(), "SPINNER_POSITION_TYPE_FILES_INT", position);
				MyUtils.putPrefString(getActivity(), "SPINNER_POSITION_TYPE_FILES_STRING", name);
				Log.i("onItemSelected images", position + "\t" + name);

				// Every selection, including the first one made by setSelection below, replaces
				// the page with a FilesMedia for that position.
				changePage(FilesMedia.createInstance(position, name));
			}

			@Override
			public void onNothingSelected(AdapterView< ? > parent) {

			}
		});
		
		//restore selected file type
		int typePosition = MyUtils.getPrefInt(getActivity(), "SPINNER_POSITION_TYPE_FILES_INT", 0);
		// A saved position beyond the current entries falls back to index 0.
		if (typePosition < mAdapterType.getCount()) {
			mTypeSpinner.setSelection(typePosition);
		} else {
			mTypeSpinner.setSelection(0);	
		}
	}
}
