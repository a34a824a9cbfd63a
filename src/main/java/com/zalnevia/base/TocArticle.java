/*
 * Immutable value: the constructor sets category, title, subtitle and page, and nothing changes
 * them afterwards. Callers must handle a null title or subtitle.
 */
package com.zalnevia.base;

/**
 * One entry of an issue's table of contents. The page is 1-based; title and subtitle may be null.
 */
public class TocArticle {

	private final String category;
	private final String title;
	private final String subTitle;
	private final int page;

	public TocArticle(String category, String title, String subTitle, int page) {
		this.category = category;
		this.title = title;
		this.subTitle = subTitle;
		this.page = page;
	}

	public String getCategory() {
		return category;
	}

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public int getPage() {
		return page;
	}
}
