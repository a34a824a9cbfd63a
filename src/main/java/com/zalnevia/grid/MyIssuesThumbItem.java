/*
 * Thumb item for the "my issues" entry that also carries the number of downloaded issues and their
 * total size, both as display strings; the size is formatted once, in the constructor.
 */
package com.zalnevia.grid;

import com.zalnevia.base.TDate;

public class MyIssuesThumbItem extends ThumbItem {
	private String mDownloadedIssuesSize;
	private String mDownloadedIssuesCount;

	public MyIssuesThumbItem(String identifier, String title, String description,
			String imageUrl, double popularity, TDate date, String downloadedIssuesCount,
			long downloadedIssuesSize) {
		
		super(identifier, title, description, null, imageUrl, popularity, date);
		mDownloadedIssuesCount = downloadedIssuesCount;
		// The byte count itself is not kept; only its formatted text is stored.
		mDownloadedIssuesSize = convertDownloadSizeText(downloadedIssuesSize);
	} // MyIssuesThumbItem

	/**
	 * Uses decimal units and strict thresholds. For example, 1500000 gives "1.5MB", exactly
	 * 1000000 gives "1000.0KB", 2500000000 gives "2.5GB" and 0 gives "0.0KB". String.format uses
	 * the default locale, so the decimal separator can be a comma.
	 */
	private String convertDownloadSizeText(long download_size) {
		String size = "";
		if (download_size > 1000000000) {
			size = String.format("%.01f", (download_size / 1000000000f)) + "GB";
		} else if (download_size > 1000000) {
			size = String.format("%.01f", (download_size / 1000000f)) + "MB";
		} else {
			size = String.format("%.01f", (download_size / 1000f)) + "KB";
		}

		return size;
	} // convertDownloadSizeText

	public String getDownloadedIssuesSize() {
		return mDownloadedIssuesSize;
	} // getDownloadedIssuesSize

	/**
	 * Replaces the formatted text directly; no conversion is applied here.
	 */
	public void setDownloadedIssuesSize(String mDownloadedIssuesSize) {
		this.mDownloadedIssuesSize = mDownloadedIssuesSize;
	} // setDownloadedIssuesSize

	public String getDownloadedIssuesCount() {
		return mDownloadedIssuesCount;
	} // getDownloadedIssuesCount

	public void setDownloadedIssuesCount(String mDownloadedIssuesCount) {
		this.mDownloadedIssuesCount = mDownloadedIssuesCount;
	} // setDownloadedIssuesCount

} // MyIssuesThumbItem
