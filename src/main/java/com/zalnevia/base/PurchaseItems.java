/*
 * Carries the publication, title, date, issue id and product keys of one issue as a Parcelable
 * holder with plain getters and setters.
 */
package com.zalnevia.base;

import android.os.Parcel;
import android.os.Parcelable;

public class PurchaseItems implements Parcelable {

	/**
	 * Package-private fields, so classes in com.zalnevia.base can read and set them directly.
	 */
	String mPublication;
	String mTitle;
	TDate mDate;
	int mIssueId;
	ProductKey[] mProductKeys;

	public PurchaseItems(String mPublication, String mTitle, TDate mDate,
			int mIssueId, ProductKey[] mProductKeys) {
		this.mPublication = mPublication;
		this.mTitle = mTitle;
		this.mDate = mDate;
		this.mIssueId = mIssueId;
		this.mProductKeys = mProductKeys;
	}

	/**
	 * Leaves every field null or zero until the setters run.
	 */
	public PurchaseItems() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
	}

	/**
	 * Reads, in order, the publication, title, date, issue id and key array; a parcel must hold
	 * them in this same sequence.
	 */
	public PurchaseItems(Parcel in) {
		mPublication = in.readString();
		mTitle = in.readString();
		mDate = (TDate) in.readParcelable(TDate.class.getClassLoader());
		mIssueId = in.readInt();
		mProductKeys = (ProductKey[]) in.readParcelableArray(ProductKey.class
				.getClassLoader());
	}

	public String getPublication() {
		return mPublication;
	}

	public void setPublication(String mPublication) {
		this.mPublication = mPublication;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public TDate getDate() {
		return mDate;
	}

	public void setDate(TDate mDate) {
		this.mDate = mDate;
	}

	public int getIssueId() {
		return mIssueId;
	}

	public void setIssueId(int mIssueId) {
		this.mIssueId = mIssueId;
	}

	public ProductKey[] getProductKeys() {
		return mProductKeys;
	}

	public void setProductKeys(ProductKey[] mProductKeys) {
		this.mProductKeys = mProductKeys;
	}

}
