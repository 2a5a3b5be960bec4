/*
 * Plain holder for one album entry: an id, a display name and how many files it holds.
 */
package com.telrilio.mymediapro.model;

/**
 * One media album (bucket) with its number of files; the first entry of a list stands for all.
 */
public class AlbumsModel {

	/**
	 * Bucket id (BUCKET_ID; the folder name for video albums), null for the "all" entry.
	 */
	public String id;
	public String name;
	public int count;

}
