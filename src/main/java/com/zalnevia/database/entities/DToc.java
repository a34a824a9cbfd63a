/*
 * ORMLite entity for the toc table, one row per table-of-contents entry of an issue. The field
 * annotations take their column names from the public constants. Rows are built with the full
 * constructor and read through the getters, and nothing here changes them afterwards.
 */
package com.zalnevia.database.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = DToc.TABLE_NAME)
public class DToc {

	public static final String TABLE_NAME = "toc";

	public static final String COL_ID = "id";
	public static final String COL_ISSUE_ID = "issue_id";
	public static final String COL_SECTION = "section";
	public static final String COL_TITLE = "title";
	public static final String COL_SUBTITLE = "subtitle";
	public static final String COL_URL = "url";
	public static final String COL_PAGE = "page";

	/**
	 * The database assigns this when the row is created; a DToc built in code reads 0 until it has
	 * been saved.
	 */
	@DatabaseField(columnName = DToc.COL_ID, generatedId = true)
	private int id;

	/**
	 * Only the issue's id is stored. A loaded entry carries an issue with just that id set.
	 */
	@DatabaseField(columnName = DToc.COL_ISSUE_ID, foreign = true)
	private DIssue issue;

	@DatabaseField(columnName = DToc.COL_SECTION)
	private String section;

	@DatabaseField(columnName = DToc.COL_TITLE)
	private String title;

	@DatabaseField(columnName = DToc.COL_SUBTITLE)
	private String subtitle;

	@DatabaseField(columnName = DToc.COL_URL)
	private String url;

	/**
	 * 1-based page of the issue.
	 */
	@DatabaseField(columnName = DToc.COL_PAGE)
	private int page;

	public DToc() {
		// required by ORMLite
	}

	public DToc(DIssue issue, String section, String title, String subtitle, String url, int page) {
		this.issue = issue;
		this.section = section;
		this.title = title;
		this.subtitle = subtitle;
		this.url = url;
		this.page = page;
	}

	public int getId() {
		return id;
	}

	public String getSection() {
		return section;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public int getPage() {
		return page;
	}
}
