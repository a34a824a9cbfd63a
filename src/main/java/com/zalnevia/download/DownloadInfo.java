/*
 * Holds the state of one queued issue download: the issue, its publication id, whether it is HTML,
 * the package size, and a progress and status that start at 0 and PENDING. The constructor and
 * most setters are protected, so only classes in this package can create an instance or change its
 * progress, status, issue or publication id. DownloadManager builds these and passes them to the
 * progress dispatcher and to each download.
 */
package com.zalnevia.download;

import com.zalnevia.base.Issue;

public class DownloadInfo {
	private Issue issue;
	private int progress;
	private int status;
	private String publicationId;
	private boolean isHtml;
    private int packageSize;

	/**
	 * Values meant for packageSize, but the constructor and setPackageSize accept any int, so
	 * nothing limits the field to these two.
	 */
	public static final int PACKAGE_SIZE_MOBILE = 1;
    public static final int PACKAGE_SIZE_TABLET = 2;

	protected DownloadInfo(Issue issue, String publicationId, boolean html, int packageSize) {
		this.issue = issue;
		progress = 0;
		status = Status.PENDING;
		this.publicationId = publicationId;
		isHtml = html;
        this.packageSize = packageSize;
	}

	public Issue getIssue() {
		return issue;
	}
	protected void setIssue(Issue issue) {
		this.issue = issue;
	}
	public int getProgress() {
		return progress;
	}
	protected void setProgress(int progress) {
		this.progress = progress;
	}
	public int getStatus() {
		return status;
	}
	protected void setStatus(int status) {
		this.status = status;
	}
	public String getPublicationId() {
		return publicationId;
	}
	protected void setPublicationId(String publicationId) {
		this.publicationId = publicationId;
	}
	public boolean isHtml() {
		return isHtml;
	}
	public void setHtml(boolean html) {
		isHtml = html;
	}

    public int getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(int packageSize) {
        this.packageSize = packageSize;
    }

	/**
	 * Plain int codes for the status field rather than an enum; setStatus does not check that a
	 * value is one of them.
	 */
	final public static class Status {
        public static final int PENDING = 0;
        public static final int DOWNLOADING  = 1;
        public static final int PAUSED = 2;
        public static final int FINISHED = 3;
        public static final int ERROR = 4;
        public static final int CANCELED = 5;
    }
}
