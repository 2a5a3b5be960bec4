/*
 * Plain data record of one saved web search; all fields are public and set directly.
 */
package com.telrilio.mymediapro.model;

import java.io.Serializable;

/**
 * A saved web search. Serializable (not Parcelable) so it goes as the EXTRA_INDEX extra; type and
 * time are spinner positions.
 */
public class SearchInWebModel implements Serializable {

	/**
	 * A fixed version id, so Java serialization does not derive one from the class's shape.
	 */
	private static final long serialVersionUID = 1L;

	public String id;
	public String query;
	public String exclude;
	public String site;
	public String filetype;
	public int type;
	public int time;
	public boolean isDefine;
	public boolean isPhrase;
	public boolean isWeather;

}
