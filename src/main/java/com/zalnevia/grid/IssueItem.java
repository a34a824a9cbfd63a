/*
 * Holds the display data for one issue in the grid, copied from an Issue when it is built and
 * changeable later through setters. Thumbnail URLs and id are filled only when the issue carries a
 * thumbnail.
 */
package com.zalnevia.grid;

import com.zalnevia.base.Issue;
import com.zalnevia.base.ProductKey;
import com.zalnevia.base.TDate;

/**
 * Represents single issue item, used to populate the issue grids.
 */
public class IssueItem {

    private String title;
    private String subtitle;
    private String description;
    private String imageUrl;
    private TDate publishDate;
    private String publicationName;
    private String imageRowUrl;
    private String author;
    private String publicationId;
    private int issueId;
    /**
     * Stays 0 when the issue has no thumbnail and has no setter.
     */
    private int thumbnailId;
    private boolean isDownloaded;
    private ProductKey productKey;
    /**
     * Subscription status copied as a raw int from the issue.
     */
    private int mSubscriptionStatus;
    private boolean isHtml;
    
    /**
     * A null issue leaves every field at its default, including isDownloaded and isHtml even
     * though they are passed in.
     */
    public IssueItem(Issue issue, boolean isDownloaded, boolean isHtml) {
        if (issue != null) {
            this.title = issue.getTitle();
            // The subtitle is the formatted issue date, so a non-null issue must have a non-null
            // date.
            this.subtitle = issue.getDate().toOutString();
            this.description = issue.getDescription();
            this.author = issue.getAuthor();
            // URLs are set only when the thumbnail has at least one URL; otherwise both stay null.
            // The display image is requested at 250 by 360.
            if(issue.getThumbnail() != null && issue.getThumbnail().getUrls().size() > 0)
            {
            	this.imageRowUrl = issue.getThumbnail().getRowThumbnailUrl();
            	this.imageUrl = issue.getThumbnail().getThumbnailUrl(250, 360, false);
            }
            this.publishDate = issue.getDate();
            this.publicationName = issue.getPublicationTitile();
            this.issueId = issue.getId();
            this.publicationId = issue.getPublicationIdentifier();
            this.isDownloaded = isDownloaded;
            this.isHtml = isHtml;
            this.productKey = issue.getProductKey();
            mSubscriptionStatus = issue.getSubscriptionStatus();
            // The thumbnail id is copied whenever a thumbnail exists, even if it has no URLs.
            if (issue.getThumbnail() != null)
            {
            	this.thumbnailId = issue.getThumbnail().getId();
            }
        }
    }

    /**
     * Returns 0 when the issue had no thumbnail or was null.
     */
    public int getThumbnailId() {
    	return thumbnailId;
    }
    
    
    public String getAuthor() {
        return author;
    }
    public void setAuthor(String author) {
        this.author = author;
    }
    
    public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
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

    public TDate getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(TDate publishDate) {
        this.publishDate = publishDate;
    }

    public String getPublicationName() {
        return publicationName;
    }

    public void setPublicationName(String publicationName) {
        this.publicationName = publicationName;
    }

    public String getImageRowUrl() {
        return imageRowUrl;
    }

    public void setImageRowUrl(String imageRowUrl) {
        this.imageRowUrl = imageRowUrl;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(String publicationId) {
        this.publicationId = publicationId;
    }

    public int getIssueId() {
        return issueId;
    }

    public void setIssueId(int issueId) {
        this.issueId = issueId;
    }

    /**
     * Taken from the constructor argument, not from the Issue.
     */
    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

	public ProductKey getProductKey() {
		return productKey;
	}

	public void setProductKey(ProductKey productKey) {
		this.productKey = productKey;
	}

	public int getSubscriptionStatus() {
		return mSubscriptionStatus;
	}

	public void setSubscriptionStatus(int mSubscriptionStatus) {
		this.mSubscriptionStatus = mSubscriptionStatus;
	}

	/**
	 * Taken from the constructor argument and kept false for a null issue.
	 */
	public boolean isHtml()
	{
		return isHtml;
	}

	public void setHtml(boolean isHtml)
	{
		this.isHtml = isHtml;
	}
    
}
