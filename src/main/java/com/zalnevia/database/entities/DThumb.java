/*
 * Maps a thumbnail row for ORMLite that points at both an issue and a page, along with a page
 * number, an image address and a pixel size. Both links are stored as ids only, so a thumb read by
 * a query holds an issue and a page with just their ids set.
 */
package com.zalnevia.database.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable( tableName = DThumb.TABLE_NAME)
public class DThumb {
	
	public static final String TABLE_NAME = "thumb";
	
	public static final String COL_ID = "id";
	public static final String COL_ISSUE_ID = "issue_id";
	public static final String COL_PAGE_ID = "page_id";
	public static final String COL_NUMBER = "number";
	/**
	 * This column name is upper case, so refer to it through this constant rather than retyping
	 * it.
	 */
	public static final String COL_URL = "URL";
	public static final String COL_WIDTH = "width";
	public static final String COL_HEIGHT = "height";
	
	@DatabaseField(columnName = DThumb.COL_ID, generatedId = true)
	private int id;
	
	@DatabaseField(columnName = DThumb.COL_ISSUE_ID, foreign = true)
	private DIssue issue;
	
	@DatabaseField(columnName = DThumb.COL_PAGE_ID, foreign = true)
	private DPage page;
	
	/**
	 * Stored under the column "number" alongside the page link; nothing ties it to DPage.position.
	 */
	@DatabaseField(columnName = DThumb.COL_NUMBER)
	private int pageNumber;
	
	@DatabaseField(columnName = DThumb.COL_URL)
	private String url;
	
	@DatabaseField(columnName = DThumb.COL_WIDTH)
	private int width;
	
	@DatabaseField(columnName = DThumb.COL_HEIGHT)
	private int height;
	
	public DThumb() {
	    // required by ORMLite
	}

	
	/**
	 * Sets every mapped column except id, which is left at 0 for ORMLite to assign. Issue and page
	 * are given independently, and nothing checks that the page belongs to the issue.
	 */
	public DThumb(DIssue issue, DPage page, int pageNumber, String url,
			int width, int height) {

		this.issue = issue;
		this.page = page;
		this.pageNumber = pageNumber;
		this.url = url;
		this.width = width;
		this.height = height;
	}

	public int getId() {
		return id;
	}

	public DIssue getIssue() {
		return issue;
	}


	public void setIssue(DIssue issue) {
		this.issue = issue;
	}


	public DPage getPage() {
		return page;
	}


	public void setPage(DPage page) {
		this.page = page;
	}


	public int getPageNumber() {
		return pageNumber;
	}


	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}


	public String getUrl() {
		return url;
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public int getWidth() {
		return width;
	}


	public void setWidth(int width) {
		this.width = width;
	}


	public int getHeight() {
		return height;
	}


	public void setHeight(int height) {
		this.height = height;
	}

	
}
