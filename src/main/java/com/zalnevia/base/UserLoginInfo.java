/*
 * Holds a signed-in user's name, username, email and session token, plus key string constants.
 * isAnonymous is true only when both username and email are empty, and the two getters fall back
 * from one to the other.
 */
package com.zalnevia.base;

import android.text.TextUtils;

public class UserLoginInfo {

	public final static String NAME_KEY = "ss_name_token";
	public final static String USERNAME_KEY = "ss_username_token";
	public final static String EMAIL_KEY = "ss_email_token";
	public final static String SESSION_TOKEN_KEY = "ss_session_token";

	private String name;
	private String username;
	private String email;
	private String sessionToken;

	public UserLoginInfo(String name, String username, String email, String sessionToken) {
		super();
		this.name = name;
		this.username = username;
		this.email = email;
		this.sessionToken = sessionToken;
	}
	
	public boolean isAnonymous() {
		return TextUtils.isEmpty(username) && TextUtils.isEmpty(email);
	}
	
	public String getEmailOrUsername() {
		return TextUtils.isEmpty(email) ? username : email;
	}
	
	public String getUsernameOrEmail() {
		return TextUtils.isEmpty(username) ? email : username;
	}
	
	public boolean isSameSession(UserLoginInfo other) {
		// Null and empty strings count as equal here, so a null email matches an empty one; name
		// and username are not compared.
		return (other != null) && 
				(email == null ? "" : email).equals(other.email == null ? "" : other.email) &&
				(sessionToken == null ? "" : sessionToken).equals(other.sessionToken == null ? "" : other.sessionToken);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

}
