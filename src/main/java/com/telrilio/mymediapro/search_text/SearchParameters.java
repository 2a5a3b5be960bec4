/*
 * Carries search options from SearchFragment to result screens as a Serializable intent extra;
 * filterBook null means all files.
 */
package com.telrilio.mymediapro.search_text;

import java.io.Serializable;

public class SearchParameters implements Serializable{
	
	public int type;
	public int maxResult;
	public String query;
	public String filterBook;
	
	@Override
	public String toString() {
		return "SearchParameters [type=" + type + ", maxResult=" + maxResult
				+ ", query=" + query + ", filterBook=" + filterBook + "]";
	}


}
