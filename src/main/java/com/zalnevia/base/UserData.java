package com.zalnevia.base;

import java.util.GregorianCalendar;

/**
 * Holder for profile fields. Fields stay null until set, but most getters turn null into "".
 */
public class UserData {
	/** Name */
	protected String mName;

	/** Nick */
	protected String mNick;

	/** Username */
	protected String mUsername;

	/** Password */
	protected String mPassword;

	/** Email */
	protected String mEmail;

	/** Gender */
	protected String mGender;

	/** Zip */
	protected String mZip;

	/** City */
	protected String mCity;

	/** Country */
	protected String mCountry;

	/** Birth date */
	protected TDate mBirthDate;

	/** Quick code */
	protected String mQuickCode;

	/** Default constructor */
	public UserData() {}

	/**
	 * Constructor with all fields filling.
	 * 
	 * @param name
	 *            Name
	 * @param nick
	 *            Nick
	 * @param username
	 *            Username
	 * @param password
	 *            Password
	 * @param email
	 *            Email
	 * @param gender
	 *            Gender
	 * @param zip
	 *            ZIP
	 * @param city
	 *            City
	 * @param country
	 *            Country
	 * @param birthDate
	 *            Birth date
	 * @param quickCode
	 *            Quick code
	 */
	public UserData(String name, String nick, String username, String password, String email,
			String gender, String zip, String city, String country, TDate birthDate,
			String quickCode) {
		super();

		mName = name;
		mNick = nick;
		mUsername = username;
		mPassword = password;
		mEmail = email;
		mGender = gender;
		mZip = zip;
		mCity = city;
		mCountry = country;
		// Keeps the caller's TDate reference. TDate has setters, so later changes through either
		// reference are shared.
		mBirthDate = birthDate;
		mQuickCode = quickCode;
	}

	public String getName() {
		return mName == null ? "" : mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getNick() {
		return mNick == null ? "" : mNick;
	}

	public void setNick(String mNick) {
		this.mNick = mNick;
	}

	public String getUsername() {
		return mUsername == null ? "" : mUsername;
	}

	public void setUsername(String mUsername) {
		this.mUsername = mUsername;
	}

	public String getEmail() {
		return mEmail == null ? "" : mEmail;
	}

	public void setEmail(String mEmail) {
		this.mEmail = mEmail;
	}

	/**
	 * Unlike most getters here, this may return null.
	 */
	public String getGender() {
		return mGender;
	}

	public void setGender(String mGender) {
		this.mGender = mGender;
	}

	public String getZip() {
		return mZip == null ? "" : mZip;
	}

	public void setZip(String mZip) {
		this.mZip = mZip;
	}

	public String getCity() {
		return mCity == null ? "" : mCity;
	}

	public void setCity(String mCity) {
		this.mCity = mCity;
	}

	public String getCountry() {
		return mCountry == null ? "" : mCountry;
	}

	public void setCountry(String mCountry) {
		this.mCountry = mCountry;
	}

	public String getPassword() {
		return mPassword == null ? "" : mPassword;
	}

	public void setPassword(String mPassword) {
		this.mPassword = mPassword;
	}

	/**
	 * May return null; getCalendar handles that case by catching the exception.
	 */
	public TDate getBirthDate() {
		return mBirthDate;
	}

	public void setBirthDate(TDate mBirthDate) {
		this.mBirthDate = mBirthDate;
	}

	public String getQuickCode() {
		return mQuickCode == null ? "" : mQuickCode;
	}

	public void setQuickCode(String mQuickCode) {
		this.mQuickCode = mQuickCode;
	}

	/**
	 * Return birth date information in GregorianCalendar format.
	 */
	public GregorianCalendar getCalendar() {
		// A null birth date throws inside the try. The fallback is a calendar at the current date
		// and time, not null. The lenient calendar normalizes out-of-range fields.
		GregorianCalendar calendar = null;

		try {
			// TDate months are 1-based, GregorianCalendar months are 0-based
			calendar = new GregorianCalendar(mBirthDate.getYear(), mBirthDate.getMonth() - 1,
					mBirthDate.getDay());
		} catch (Exception e) {
			calendar = new GregorianCalendar();
		}

		return calendar;
	}
}
