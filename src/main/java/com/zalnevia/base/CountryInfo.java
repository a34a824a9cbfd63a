/*
 * Holds a numeric country id and a display name, travels between components as a Parcelable, and
 * maps a Locale to a country. equals(CountryInfo) treats two instances as equal when their ids
 * match, whatever their names.
 */
package com.zalnevia.base;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

public class CountryInfo implements Parcelable{

	private static final String TAG = CountryInfo.class.getSimpleName();

	public CountryInfo(int countryId, String countryName){
		mCountryId = countryId;
		mCountryName = countryName;
	}

	public CountryInfo(Parcel in){
		mCountryId = in.readInt();
		mCountryName = in.readString();
	}

	/**
	 * Uses the locale's country code, or the language code when the country is empty. The code
	 * "hr", in any case, gives id 2 with that region's display name, and every other locale gives
	 * DEFAULT_COUNTRY_ID named Slovenija. For example new Locale("hr") has no country, so its
	 * language "hr" is used.
	 */
	public static CountryInfo localeToCountry(Locale locale){
		// default
		String localeExtra = locale.getCountry();

		if(TextUtils.isEmpty(localeExtra))
			localeExtra = locale.getLanguage();

		// check for new locales
		if(localeExtra.equalsIgnoreCase("hr"))
			return new CountryInfo(2, new Locale("", localeExtra).getDisplayCountry());

		// default Slovenija
		return new CountryInfo(DEFAULT_COUNTRY_ID, "Slovenija");
	}

	public boolean equals(CountryInfo other){
		return (other != null && other.mCountryId == this.mCountryId);
	}

	protected int mCountryId;
	protected String mCountryName;

	public static final int DEFAULT_COUNTRY_ID = 1;
	public final static String SP_NAME_KEY = "sp_country_name_key";
	public final static String SP_ID_KEY = "sp_country_id_key";

	public int getCountryId(){
		return mCountryId;
	}

	public void setCountryId(int countryId){
		mCountryId = countryId;
	}

	public String getCountryName(){
		return mCountryName;
	}

	public void setCountryName(String countryName){
		mCountryName = countryName;
	}

	@Override
	public String toString() {
		return mCountryName;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags){
		parcel.writeInt(mCountryId);
		parcel.writeString(mCountryName);
	}

	public static final Parcelable.Creator<CountryInfo> CREATOR = new Parcelable.Creator<CountryInfo>()
	{
		@Override
		public CountryInfo createFromParcel(Parcel in) {
			return new CountryInfo(in);
		}

		@Override
		public CountryInfo[] newArray(int size) {
			return new CountryInfo[size];
		}
	};

}
