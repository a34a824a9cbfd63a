/*
 * Flattens a stored publication and issue into display strings for a managed-issue row, formatting
 * the publish date and the download size once in the constructor. With a null issue every field
 * keeps its default of null, 0 or false.
 */
package com.zalnevia.grid;

import com.zalnevia.base.TDate;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPublication;

public class ManageIssueItem {
	
	private String title;
	private String subtitle;
	private String description;
	private String author;
	private String imageRowUrl;
	private String imageUrl;
	private String publishDate;
	private String publicationName;
	private int issueId;
	private boolean isHtml;
	private String publicationId;
	private String publicationExternalId;
	private String size;
		
	/**
	 * When issue is non-null, publication must be non-null too, and the issue's external id must
	 * be a decimal integer or Integer.parseInt throws NumberFormatException.
	 */
	public ManageIssueItem(DPublication publication, DIssue issue, long size) {
		if (issue != null) {
			title = issue.getTitle();
			// The row shows the formatted publish date as its subtitle, as the issue list does.
			subtitle = new TDate(issue.getPublishDate()).toOutString();
			description = issue.getDescription();
			// The issue supplies no author; callers may set one later through setAuthor.
			author = null;
			imageRowUrl = issue.getImageRowUrl();
			imageUrl = issue.getImageUrl();
			publishDate = new TDate(issue.getPublishDate()).toOutString();
			publicationName = issue.getPublication().getName();
			issueId = Integer.parseInt(issue.getExternalId());
			isHtml = issue.isHtml();
			publicationId = Integer.toString(issue.getPublication().getId());
			publicationExternalId = publication.getExternalId();
			this.size = convertDownloadSizeText(size);
		}
	}
		
	/**
	 * Uses decimal units with one decimal place in the default locale: 1500000 gives 1.5MB,
	 * exactly 1000000 is not above the MB threshold and gives 1000.0KB, and 999 gives 1.0KB.
	 */
	public static String convertDownloadSizeText(long size) {
        if (size > 1000000000) {
            return String.format("%.01f", size / 1000000000f) + "GB";
        } else if (size > 1000000) {
			return String.format("%.01f", size / 1000000f) + "MB";
		} else {
            return String.format("%.01f", size / 1000f) + "KB";
        }
    }

	public String getDescription() {
		return description;
	}
	
	public String getImageRowUrl() {
		return imageRowUrl;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public int getIssueId() {
		return issueId;
	}
	
	public String getPublicationId() {
		return publicationId;
	}
	
	public String getPublicationExternalId() {
		return publicationExternalId;
	}
	
	public String getPublicationName() {
		return publicationName;
	}
	
	public String getPublishDate() {
		return publishDate;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	
	public String getTitle() {
		return title;
	}
	
	public String getSize() {
		return size;
	}
	
	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	
	public boolean isHtml() {
		return isHtml;
	}

	public void setHtml(boolean isHtml) {
		this.isHtml = isHtml;
	}


}
