/*
 * Maps an issue row for ORMLite, linked to an optional publication and owning a lazily loaded set
 * of page rows. Objects are built with the full constructor, which starts every issue as neither
 * deleted nor downloaded, and are then changed through setters. The static calculateSize helper
 * totals the stored size of a list of issues by calling the database helper once per issue id.
 */
package com.zalnevia.database.entities;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalnevia.database.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = DIssue.TABLE_NAME)
public class DIssue {

	public static final String TABLE_NAME = "issue";
	
	public static final String COL_ID = "id";
	public static final String COL_EXTERNAL_ID = "external_id";
	public static final String COL_PUBLICATION = "publication_id";
	public static final String COL_TITLE = "title";
	public static final String COL_AUTHOR = "author";
	public static final String COL_SUBTITLE = "subtitle";
	public static final String COL_DESCRIPTION = "description";
	public static final String COL_PUBLISH_DATE = "publish_date";
	public static final String COL_IMAGE_URL = "image_url";
	public static final String COL_IMAGE_ROW_URL = "image_row_url";
	public static final String COL_CONTENT_URL = "content_url";
	public static final String COL_IS_DELETED = "is_deleted";
	public static final String COL_CHALLENGE = "challenge";
	public static final String COL_IS_DOWNLOADED = "is_downloaded";
	public static final String COL_CONTENT_TYPE = "content_type";
	
	/**
	 * ORMLite assigns this on create, and a new object holds 0 until then, so calculateSize on an
	 * unsaved issue passes id 0.
	 */
	@DatabaseField(columnName = DIssue.COL_ID, generatedId = true)
	private int id;
	
	@DatabaseField(columnName = DIssue.COL_EXTERNAL_ID)
	private String externalId;
	
	/**
	 * Only the publication's id is stored, so an issue loaded by a query carries a DPublication
	 * with just its id set. The column allows null.
	 */
	@DatabaseField(canBeNull = true, foreign = true, columnName = DIssue.COL_PUBLICATION)
	private DPublication publication;
	
	@DatabaseField(columnName = DIssue.COL_TITLE)
	private String title;
	
	@DatabaseField(columnName = DIssue.COL_SUBTITLE)
	private String subtitle;
	
	@DatabaseField(columnName = DIssue.COL_DESCRIPTION)
	private String description;
	
	@DatabaseField(columnName = DIssue.COL_AUTHOR)
	private String author;
	
	@DatabaseField(columnName = DIssue.COL_CONTENT_URL)
	private String contentUrl;
	
	@DatabaseField(columnName = DIssue.COL_IMAGE_URL)
	private String imageUrl;
	
	@DatabaseField(columnName = DIssue.COL_IMAGE_ROW_URL)
	private String imageRowUrl;
	
	@DatabaseField(columnName = DIssue.COL_PUBLISH_DATE)
	private String publishDate;

	@DatabaseField(columnName = DIssue.COL_IS_DELETED)
	private boolean deleted;
	
	@DatabaseField(columnName = DIssue.COL_IS_DOWNLOADED)
	private boolean downloaded;

	@DatabaseField(columnName = DIssue.COL_CHALLENGE)
	private String challenge;

	/**
	 * isHtml reads this numeric code: 1 means HTML content, and any other value is treated as not
	 * HTML.
	 */
	@DatabaseField(columnName = DIssue.COL_CONTENT_TYPE)
	private int contentType;

	/**
	 * This collection is not loaded with the issue. ORMLite fills it by querying page rows whose
	 * issue_id column matches this id, which is the link DPage.issue declares. The constructors
	 * leave it unset.
	 */
	@ForeignCollectionField(eager = false)
	ForeignCollection<DPage> pages;
	
	/**
	 * Required by ORMLite
	 */
	public DIssue() {}

	/**
	 * Ties the new issue to the given publication, which may be null because the column allows it.
	 * Forces deleted and downloaded to false and leaves id at 0 for ORMLite to assign.
	 */
	public DIssue( String externalId, String title, String subtitle, String description, String author, String contentUrl, String imageUrl, String imageRowUrl, String publishDate, String challenge, DPublication publication, int contentType) {

		this.externalId = externalId;
		this.publication = publication;
		this.title = title;
		this.subtitle = subtitle;
		this.description = description;
		this.author = author;
		this.contentUrl = contentUrl;
		this.imageUrl = imageUrl;
		this.imageRowUrl = imageRowUrl;
		this.publishDate = publishDate;
		this.deleted = false;
		this.downloaded = false;
		this.challenge = challenge;
		this.contentType = contentType;
	}

	public String getChallenge() {
		return challenge;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * For example, contentType 1 gives true, while 0 or 2 give false.
	 */
	public boolean isHtml() {
		return contentType == 1;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public int getContentType() {
		return contentType;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public DPublication getPublication() {
		return publication;
	}

	public void setPublication(DPublication publication) {
		this.publication = publication;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageRowUrl() {
		return imageRowUrl;
	}

	public void setImageRowUrl(String imageRowUrl) {
		this.imageRowUrl = imageRowUrl;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Adds up databaseHelper.getIssueSize for each issue's id in list order, and an empty list
	 * gives 0. Sizes come back as int but are summed in a long, so many large issues do not wrap.
	 * A SQLException from any call ends the loop and propagates, losing the partial sum, and a
	 * null list throws. For example, sizes 1500 and 2500 give 4000.
	 */
	public static long calculateSize( List<DIssue> issues, DatabaseHelper databaseHelper) throws SQLException {
		long result = 0;
		for( DIssue issue : issues) {
			int size = databaseHelper.getIssueSize( issue.getId());
			result += size;
		}
		return result;
	}

	@Override
	public String toString() {
		// Puts each field on its own line; publication and pages print through their own toString.
		return "DIssue\n" +
				" id=" + id + "\n" +
				" externalId=" + externalId + "\n" +
				" publication=" + publication + "\n" +
				" title=" + title + "\n" +
				" subtitle=" + subtitle + "\n" +
				" description=" + description + "\n" +
				" contentUrl=" + contentUrl + "\n" +
				" imageUrl=" + imageUrl + "\n" +
				" imageRowUrl=" + imageRowUrl + "\n" +
				" publishDate=" + publishDate + "\n" +
				" challenge=" + challenge + "\n" +
				" deleted=" + deleted + "\n" +
				" downloaded=" + downloaded + "\n" +
				" author=" + author + "\n" +
				" contentType=" + contentType + "\n" +
				" pages=" + pages;
	}
}
