/*
 * Dialog that lets the user walk through folders, starting at the external storage root.
 * chooseDirectory builds the list and the dialog, then calls open for the root. A click on an
 * entry calls open again with the parent folder or a sub-folder, which refills the same adapter
 * and sets the title to the path. OK passes the folder currently shown to the listener.
 */
package com.telrilio.mymediapro.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Dialog that browses folders, starting at the storage root; OK hands the folder shown to the
 * listener.
 */
public class DirectoryChooserDialog {

	public interface ChosenDirectoryListener {
		void onChosenDir(String chosenDir);
	}

	/**
	 * List entry that stands for the parent folder.
	 */
	private static final String UP = "..";

	private final Context mContext;
	private final ChosenDirectoryListener mListener;
	/**
	 * Folder currently shown; a click is resolved against it and OK reports it.
	 */
	private File mDir;
	private ArrayAdapter<String> mAdapter;
	private AlertDialog mDialog;

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener listener) {
		mContext = context;
		mListener = listener;
	}

	/**
	 * mAdapter and mDialog must exist before open runs, since open fills the adapter and sets the
	 * dialog title.
	 */
	public void chooseDirectory() {
		mAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1);
		ListView list = new ListView(mContext);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = mAdapter.getItem(position);
				// Every entry is either ".." or the name of a sub-folder of mDir.
				open(UP.equals(item) ? mDir.getParentFile() : new File(mDir, item));
			}
		});
		mDialog = new AlertDialog.Builder(mContext)
				.setTitle(Environment.getExternalStorageDirectory().getAbsolutePath())
				.setView(list)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onChosenDir(mDir.getAbsolutePath());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		// Opening the root here sets mDir before the dialog is shown.
		open(Environment.getExternalStorageDirectory());
		mDialog.show();
	}

	/**
	 * Shows the sub-folders of dir, with ".." first while dir has a readable parent.
	 */
	private void open(File dir) {
		mDir = dir;
		ArrayList<String> names = new ArrayList<String>();
		// listFiles returns null for a folder that cannot be read, and the list then shows only
		// "..", if anything.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && !f.isHidden()) {
					names.add(f.getName());
				}
			}
		}
		// The names are sorted before ".." is added, so ".." always stays at the top.
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		File parent = dir.getParentFile();
		// At a folder with no readable parent no ".." entry is shown, so the user can go no
		// higher.
		if (parent != null && parent.canRead()) {
			names.add(0, UP);
		}
		// The same adapter is refilled, so the dialog keeps its list view.
		mAdapter.clear();
		mAdapter.addAll(names);
		mDialog.setTitle(dir.getAbsolutePath());
	}

}
