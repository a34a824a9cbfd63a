/*
 * Holds one issue file's metadata and download URLs, and builds thumbnail URLs from them. When a
 * thumbnail base is set, the URL asks the server for the file by id, optionally with a size and a
 * crop flag. Otherwise the first download URL is used unchanged. writeToParcel and the Parcel
 * constructor must list the fields in the same order, because a Parcel holds no field names, and
 * CREATOR rebuilds instances through that constructor.
 */
package com.zalnevia.base;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A file of an issue (a PDF page or a cover) with the URLs it can be fetched from. Thumbnails are
 * served from the response's thumbnail base when there is one, otherwise from the first URL.
 */
public class Page implements Parcelable {

	private int id;
	private String mimeType;
	private String name;
	private int position;
	private int type;
	private int size;
	/**
	 * The initializer runs before either constructor body, so addUrl and the Parcel constructor
	 * always have a list to fill. getUrls hands out this same list.
	 */
	private List<String> urls = new ArrayList<String>();
	private String thumbnailUrlBase;

	public Page() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public Page(Parcel in) {
		id = in.readInt();
		mimeType = in.readString();
		name = in.readString();
		position = in.readInt();
		type = in.readInt();
		size = in.readInt();
		in.readStringList(urls);
		thumbnailUrlBase = in.readString();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public void addUrl(String url) {
		urls.add(url);
	}

	public List<String> getUrls() {
		return urls;
	}

	public void setThumbnailUrlBase(String thumbnailUrlBase) {
		this.thumbnailUrlBase = thumbnailUrlBase;
	}

	/**
	 * The first URL, or "" when the page has none.
	 */
	public String getRowThumbnailUrl() {
		return urls.size() > 0 ? urls.get(0) : "";
	}

	/**
	 * With base B and id 7, the arguments (200, 300, true) give B?id=7&w=200&h=300&crop=1, and
	 * crop false drops the last part. An empty or null base falls back to the first URL, unsized.
	 */
	public String getThumbnailUrl(int width, int height, boolean crop) {
		if (TextUtils.isEmpty(thumbnailUrlBase)) {
			return getRowThumbnailUrl();
		}
		return thumbnailUrlBase + "?id=" + id + "&w=" + width + "&h=" + height + (crop ? "&crop=1" : "");
	}

	/**
	 * Same as the sized form without size or crop parameters: base B and id 7 give B?id=7.
	 */
	public String getThumbnailUrl() {
		if (TextUtils.isEmpty(thumbnailUrlBase)) {
			return getRowThumbnailUrl();
		}
		return thumbnailUrlBase + "?id=" + id;
	}

	/**
	 * Asks the row URL itself for the given size; the thumbnail id is not needed for that.
	 */
	public static String applyFixForThumbnail(String rowUrl, int thumbnailId, int width, int height) {
		// The separator depends on whether the URL already has a query: a.jpg gives
		// a.jpg?w=320&h=352, and a.jpg?v=2 gives a.jpg?v=2&w=320&h=352.
		return rowUrl + (rowUrl.contains("?") ? "&" : "?") + "w=" + width + "&h=" + height;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// A field added here must be read at the same point in the Parcel constructor, or every
		// later field is read shifted.
		parcel.writeInt(id);
		parcel.writeString(mimeType);
		parcel.writeString(name);
		parcel.writeInt(position);
		parcel.writeInt(type);
		parcel.writeInt(size);
		parcel.writeStringList(urls);
		parcel.writeString(thumbnailUrlBase);
	}

	/**
	 * Android looks this field up by name to rebuild pages, for example out of Intent extras.
	 */
	public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
		@Override
		public Page createFromParcel(Parcel in) {
			return new Page(in);
		}

		@Override
		public Page[] newArray(int size) {
			return new Page[size];
		}
	};
}
