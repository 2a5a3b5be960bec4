/*
 * Extends the selection snapshot with a folder flag and the chosen folders. This class gives both
 * fields setters but no getters.
 */
package com.telrilio.mymediapro.model;

import java.util.HashMap;

/**
 * Selection of whole folders: the files of all of them plus the folders themselves (path -> folder).
 */
public class MultiSelectInfoFolder extends MultiSelectInfo {

	private boolean mIsFolder;
	private HashMap<String, FolderModel> mSelectedFolders;

	public void setFolder(boolean isFolder) {
		this.mIsFolder = isFolder;
	}

	public void setmSelectedFolders(HashMap<String, FolderModel> mSelectedFolders) {
		this.mSelectedFolders = mSelectedFolders;
	}

}
