/*
 * Mutable bean that carries a multi-selection between screens. Setters fill it, getters read it
 * back, and toString prints every field for logging.
 */
package com.telrilio.mymediapro.model;

import java.util.HashMap;

/**
 * Snapshot of a multi-selection: the selected ids (id -> file path) and where they come from.
 */
public class MultiSelectInfo {

	/**
	 * Holds the very map given to the setter, not a copy, so later changes to that map show here.
	 */
	private HashMap<String, String> mSelectedIds;
	private boolean mIsFavorite;
	/**
	 * Stays null until set.
	 */
	private String mPlaylistName;
	private MediaType mMediaType;

	public HashMap<String, String> getmSelectedIds() {
		return mSelectedIds;
	}

	public void setmSelectedIds(HashMap<String, String> mSelectedIds) {
		this.mSelectedIds = mSelectedIds;
	}

	public boolean ismIsFavorite() {
		return mIsFavorite;
	}

	public void setmIsFavorite(boolean mIsFavorite) {
		this.mIsFavorite = mIsFavorite;
	}

	public String getmPlaylistName() {
		return mPlaylistName;
	}

	public void setmPlaylistName(String mPlaylistName) {
		this.mPlaylistName = mPlaylistName;
	}

	public MediaType getmMediaType() {
		return mMediaType;
	}

	public void setmMediaType(MediaType mMediaType) {
		this.mMediaType = mMediaType;
	}

	/**
	 * Prints the whole id map, so a large selection gives a long string.
	 */
	@Override
	public String toString() {
		return "MultiSelectInfo [mSelectedIds=" + mSelectedIds + ", mIsFavorite=" + mIsFavorite
				+ ", mPlaylistName=" + mPlaylistName + ", mMediaType=" + mMediaType + "]";
	}

}
