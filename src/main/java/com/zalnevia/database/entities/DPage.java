/*
 * Maps one page row of an issue for ORMLite: the page's remote and local addresses, its thumbnail,
 * its order within the issue, a type code and a size. The foreign issue field is the link that
 * DIssue's lazy pages collection follows, so a page appears there only when saved with its issue
 * set.
 */
package com.zalnevia.database.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = DPage.TABLE_NAME)
public class DPage {

    public static final String TABLE_NAME = "page";
	
	public static final String COL_ID = "id";
	public static final String ISSUE_ID = "issue_id";
	public static final String COL_MIMETYPE = "mimetype";
	public static final String COL_NAME = "name";
	public static final String COL_EXTERNAL_URL = "external_url";
	public static final String COL_LOCAL_URL = "local_url";
	public static final String COL_THUMBNAIL_URL = "thumbnail_url";
	public static final String COL_POSITION = "position";
	public static final String COL_TYPE = "type";
	public static final String COL_SIZE = "size";
	
	
	@DatabaseField(columnName = DPage.COL_ID, generatedId = true)
    private int id;
	
	/**
	 * Only the issue's id is stored in issue_id, so a page read by a query gets a DIssue holding
	 * just that id. The column allows null, and a page saved without an issue belongs to no
	 * issue's pages collection.
	 */
	@DatabaseField(columnName = DPage.ISSUE_ID, foreign = true)
    private DIssue issue;
	
	@DatabaseField(columnName = DPage.COL_MIMETYPE)
    private String mimeType;
	
	@DatabaseField(columnName = DPage.COL_NAME)
    private String name;
    
	@DatabaseField(columnName = DPage.COL_EXTERNAL_URL)
    private String externalUrl;
    
	@DatabaseField(columnName = DPage.COL_LOCAL_URL)
    private String localUrl;

	@DatabaseField(columnName = DPage.COL_THUMBNAIL_URL)
	private String thumbnailUrl;

	/**
	 * Gives the page's order inside its issue; nothing here checks that it is unique or starts at
	 * any given value.
	 */
	@DatabaseField(columnName = DPage.COL_POSITION)
    private int position;
	
	@DatabaseField(columnName = DPage.COL_TYPE)
    private int type;
	
	/**
	 * Kept as an int, so one page's size must fit in a signed 32-bit value.
	 */
	@DatabaseField(columnName = DPage.COL_SIZE)
    private int size;
	
	public DPage() {
        // needed by ORMLite
    }

	/**
	 * Sets every mapped column except id, which stays 0 until ORMLite assigns it on create.
	 */
	public DPage( DIssue issue, String mimeType, String name, String externalUrl, String localUrl, String thumbnailUrl, int position, int type, int size) {
		
		this.issue = issue;
		this.mimeType = mimeType;
		this.name = name;
		this.externalUrl = externalUrl;
		this.localUrl = localUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.position = position;
		this.type = type;
		this.size = size;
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

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnaillUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	
}
