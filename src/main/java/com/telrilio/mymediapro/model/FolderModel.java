/*
 * Accumulates the files of one media folder. Callers add each file's id, path and size one at a
 * time. The folder then answers its file count, a comma-joined id list for queries, and its total
 * size as a capped int or as formatted text.
 */
package com.telrilio.mymediapro.model;

import com.telrilio.mymediapro.util.MyUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One folder holding media: its path and name, and the ids, paths and total size of its files.
 */
public class FolderModel {

	private MediaType type;
	private String data;
	private String name;
	// insertion order, so the first entry is the first file added
	private LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
	/**
	 * Running byte total kept as a long so it can grow past the int range before getLength caps
	 * it.
	 */
	private long length;

	public MediaType getType() {
		return type;
	}

	public void setType(MediaType type) {
		this.type = type;
	}

	/**
	 * Folder path.
	 */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A repeated id replaces its path but keeps its first position, and the count does not grow.
	 */
	public void addId(String id, String path) {
		map.put(id, path);
	}

	/**
	 * Id -> file path of every file in the folder.
	 */
	public HashMap<String, String> getMap() {
		// Returns the live map itself, so a caller that changes it changes this folder.
		return map;
	}

	/**
	 * Ids joined by commas, for an "_id IN (...)" selection.
	 */
	public String getIds() {
		// Ids are joined in insertion order. For example, ids "5" then "9" give "5,9", and an
		// empty folder gives "".
		StringBuilder sb = new StringBuilder();
		for (String id : map.keySet()) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(id);
		}
		return sb.toString();
	}

	public int getCount() {
		return map.size();
	}

	public void addLength(long length) {
		this.length += length;
	}

	/**
	 * Total size in bytes, capped at Integer.MAX_VALUE.
	 */
	public int getLength() {
		// For example, a total of 3000000000 bytes returns 2147483647.
		return (int) Math.min(length, Integer.MAX_VALUE);
	}

	/**
	 * Total size as MyUtils.getFileSizeString writes it, e.g. "1.5 KB".
	 */
	public String getLengthString() {
		return MyUtils.getFileSizeString(length);
	}

}
