/*
 * Holds one file's name, path, mime and type, together with its hits as SearchItemModel entries.
 * An expandable list adapter can read them by count and position. sort reorders the hits in place,
 * so it should run after all addItem calls and before the list is shown.
 */
package com.telrilio.mymediapro.search_text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The hits of one file, grouped for the expandable result list.
 */
public class SearchGroupModel {

	private String name;
	private String path;
	private String mime;
	private int type;
	private ArrayList<SearchItemModel> items = new ArrayList<SearchItemModel>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void addItem(SearchItemModel item) {
		items.add(item);
	}

	public int getItemsCount() {
		return items.size();
	}

	public SearchItemModel getChildAtPosition(int position) {
		// Throws IndexOutOfBoundsException for a position outside 0 to getItemsCount() - 1.
		return items.get(position);
	}

	/**
	 * Orders the hits by page number; pages that are not numbers are compared as text.
	 */
	public void sort() {
		Collections.sort(items, new Comparator<SearchItemModel>() {
			@Override
			public int compare(SearchItemModel one, SearchItemModel two) {
				try {
					// Both pages must parse; if either fails, the pair is compared as text. For
					// example, 2 and 10 compare numerically as 2 < 10, while 2 and A compare as
					// text. A null page compares as the text null.
					return Integer.valueOf(Integer.parseInt(one.getPage())).compareTo(Integer.parseInt(two.getPage()));
				} catch (NumberFormatException e) {
					return String.valueOf(one.getPage()).compareTo(String.valueOf(two.getPage()));
				}
			}
		});
	}

}
