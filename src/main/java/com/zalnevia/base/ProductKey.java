/*
 * Holds a store product's identifier and description and carries them through a Parcel. Both
 * values start null and are set through setters; writeString and readString carry nulls as well.
 */
package com.zalnevia.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A store product: a single issue when the last dot-segment of the identifier is all digits,
 * otherwise a subscription.
 */
public class ProductKey implements Parcelable {

	private String productIdentifier;
	private String productDescription;

	public ProductKey() {
	}

	/**
	 * Reads identifier, then description, as writeToParcel writes them.
	 */
	public ProductKey(Parcel in) {
		productIdentifier = in.readString();
		productDescription = in.readString();
	}

	public String getProductIdentifier() {
		return productIdentifier;
	}

	public void setProductIdentifier(String productIdentifier) {
		this.productIdentifier = productIdentifier;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Identifier first, then description: the Parcel constructor reads in this exact order, so
		// the two must change together.
		parcel.writeString(productIdentifier);
		parcel.writeString(productDescription);
	}

	/**
	 * Android looks this up by name when a ProductKey is unparcelled; it delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<ProductKey> CREATOR = new Parcelable.Creator<ProductKey>() {
		@Override
		public ProductKey createFromParcel(Parcel in) {
			return new ProductKey(in);
		}

		@Override
		public ProductKey[] newArray(int size) {
			return new ProductKey[size];
		}
	};
}
