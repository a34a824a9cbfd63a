/*
 * Maps a publication row for ORMLite with an external id, a name and two deletion flags. It is the
 * target of DIssue's foreign publication column.
 */
package com.zalnevia.database.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = DPublication.TABLE_NAME)
public class DPublication {
	
	public static final String TABLE_NAME = "publication";
	
	public static final String COL_ID = "id";
	public static final String COL_EXT_ID = "external_id";
	public static final String COL_NAME = "name";
	public static final String COL_IS_DELETED = "is_deleted";
	public static final String COL_HAS_DELETED = "has_deleted";

	@DatabaseField(columnName = DPublication.COL_ID, generatedId = true)
	private int id;

	@DatabaseField(columnName = DPublication.COL_EXT_ID)
	private String externalId;

	@DatabaseField(columnName = DPublication.COL_NAME)
	private String name;

	/**
	 * isDeleted and hasDeleted are separate columns; nothing here links them, so setting one never
	 * changes the other.
	 */
	@DatabaseField(columnName = DPublication.COL_IS_DELETED)
	private boolean isDeleted;

	@DatabaseField(columnName = DPublication.COL_HAS_DELETED)
	private boolean hasDeleted;

	/**
	 * Required by ORMLite
	 */
	public DPublication() {}
	
	/**
	 * Sets the row id directly instead of leaving it for ORMLite to generate, so the object names
	 * a row whose id is already known; the flags are taken as given.
	 */
	public DPublication( int databaseId, String externalId, String name, boolean isDeleted, boolean hasDeleted) {
		
		this.id = databaseId;
		this.externalId = externalId;
		this.name = name;
		this.isDeleted = isDeleted;
		this.hasDeleted = hasDeleted;
	}
	
	/**
	 * For new rows, id stays 0 until ORMLite assigns it, and both flags start false.
	 */
	public DPublication( String externalId, String name) {
		
	    this.externalId = externalId;
		this.name = name;
		this.isDeleted = false;
		this.hasDeleted = false;
		
	}

	public int getId() {
		return id;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public boolean getHasDeleted() {
		return hasDeleted;
	}

	public void setHasDeleted(boolean hasDeleted) {
		this.hasDeleted = hasDeleted;
	}
}
