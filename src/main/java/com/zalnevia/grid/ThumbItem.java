/*
 * Holds what a grid cell needs to draw and filter one cover: id, title, author, thumbnail URL,
 * popularity and release date. Only the thumbnail URL can be replaced after construction. The
 * subcategory id list grows through addCategory, and getCategorys returns that live list, so
 * changes made through it show in the item.
 */
package com.zalnevia.grid;

import com.zalnevia.base.TDate;

import java.util.ArrayList;
import java.util.List;

/**
 * One cover in a ThumbGrid: a publication (or a set of downloaded issues) with the subcategory ids
 * it can be filtered by.
 */
public class ThumbItem {
	private String mId;
	private String mTitle;
	private String mAuthor;
	private String mThumbnailUrl;
	private double mPopularity;
	private TDate mReleaseDate;
	/**
	 * May hold the same id twice, because addCategory does not check for duplicates.
	 */
	private List<String> mCategorys = new ArrayList<String>();

	public ThumbItem(String id, String title, String description, String author,
			String thumbnailUrl, double popularity, TDate releaseDate) {
		mId = id;
		mTitle = title;
		mAuthor = author;
		mThumbnailUrl = thumbnailUrl;
		mPopularity = popularity;
		mReleaseDate = releaseDate;
	}

	public void addCategory(String categoryId) {
		mCategorys.add(categoryId);
	}

	public List<String> getCategorys() {
		return mCategorys;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		mThumbnailUrl = thumbnailUrl;
	}

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public double getPopularity() {
		return mPopularity;
	}

	public TDate getReleaseDate() {
		return mReleaseDate;
	}
}
