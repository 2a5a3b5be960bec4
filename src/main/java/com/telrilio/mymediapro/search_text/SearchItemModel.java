/*
 * Plain holder with no logic. The page is stored as text, which is why SearchGroupModel.sort
 * parses it before comparing.
 */
package com.telrilio.mymediapro.search_text;

/**
 * One hit inside a file: its page, the highlighted snippet and the full text around it.
 */
public class SearchItemModel {

	private String page;
	private String content;
	private String fullContent;

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFullContent() {
		return fullContent;
	}

	public void setFullContent(String fullContent) {
		this.fullContent = fullContent;
	}

}
