/*
 * Carries a gifted issue's data (sender, gift and issue identifiers, titles, dates, thumbnail and
 * publication) and moves it between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor handle the same nine fields in the same order, with the issue id as the only
 * int. CREATOR rebuilds objects from that stream.
 */
package com.zalnevia.base;

import android.os.Parcel;
import android.os.Parcelable;

public class Gift implements Parcelable {
	
	private String mGiftId;
	private String mSender;
	private String mGiftDate;
	private String mIssueTitle;
	private String mIssueDate;
	private String mIssueThumbnail;
	private String mPublicationTitle;
	private int mIssueId;
	private String mPublicationId;
	
	/**
	 * Empty constructor for building a gift field by field through the setters; each field stays
	 * null or 0 until it is set.
	 */
	public Gift() {}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them, sender first and gift date
	 * last; changing one side without the other shifts every later value into the wrong field.
	 */
	public Gift(Parcel in) {
		setSender(in.readString());
		setGiftId(in.readString());
		setIssueTitle(in.readString());
		setIssueDate(in.readString());
		setIssueThumbnail(in.readString());
		setPublicationTitle(in.readString());
		setIssueId(in.readInt());
		setPublicationId(in.readString());
		setGiftDate(in.readString());
	}
	
	public String getGiftDate() {
		return mGiftDate;
	}

	public void setGiftDate(String giftDate) {
		this.mGiftDate = giftDate;
	}

	public String getGiftId() {
		return mGiftId;
	}

	public void setGiftId(String giftId) {
		this.mGiftId = giftId;
	}

	public String getIssueDate() {
		return mIssueDate;
	}

	public void setIssueDate(String issueDate) {
		this.mIssueDate = issueDate;
	}

	public int getIssueId() {
		return mIssueId;
	}

	public void setIssueId(int issueId) {
		this.mIssueId = issueId;
	}

	public String getIssueThumbnail() {
		return mIssueThumbnail;
	}

	public void setIssueThumbnail(String issueThumbnail) {
		this.mIssueThumbnail = issueThumbnail;
	}

	public String getIssueTitle() {
		return mIssueTitle;
	}

	public void setIssueTitle(String issueTitle) {
		this.mIssueTitle = issueTitle;
	}

	public String getPublicationId() {
		return mPublicationId;
	}

	public void setPublicationId(String publicationId) {
		this.mPublicationId = publicationId;
	}

	public String getPublicationTitle() {
		return mPublicationTitle;
	}

	public void setPublicationTitle(String publicationTitle) {
		this.mPublicationTitle = publicationTitle;
	}

	public String getSender() {
		return mSender;
	}

	public void setSender(String sender) {
		this.mSender = sender;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getSender());
		out.writeString(getGiftId());
		out.writeString(getIssueTitle());
		out.writeString(getIssueDate());
		out.writeString(getIssueThumbnail());
		out.writeString(getPublicationTitle());
		out.writeInt(getIssueId());
		out.writeString(getPublicationId());
		out.writeString(getGiftDate());
	
	}
	
	public static final Parcelable.Creator<Gift> CREATOR = new Parcelable.Creator<Gift>()
	{
		@Override
		public Gift createFromParcel(Parcel in) {
			return new Gift(in);
		}

		@Override
		public Gift[] newArray(int size) {
			return new Gift[size];
		}
	};


}
