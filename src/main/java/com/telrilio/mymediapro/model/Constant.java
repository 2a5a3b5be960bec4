/*
 * Holds shared constants; here only the Pages enum that names the pages a new window can show.
 */
package com.telrilio.mymediapro.model;

public class Constant {

	/**
	 * Pages that can be opened in a new window and bookmarked; name() is stored in the bookmark
	 * table's type column.
	 */
	public enum Pages {
		MEDIA_ARTIST, MEDIA_ALBUM, MEDIA_GENRE, FOLDER_MUSIC, FOLDER_VIDEO, FOLDER_IMAGE, FOLDER_DOCUMENT, FOLDER_ALL
	}

}
