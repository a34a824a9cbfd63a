/*
 * Sends one GET call to the application's server and returns the response body as text. The URL is
 * the server URL, then the method name, then the collected parameters as a query string. Each call
 * carries headers taken from the application object: device id, app key, version, screen
 * dimensions and language, plus the session token when a user is logged in. Parameters must be
 * added before execute, because the URL is built only at that point.
 */
package com.zalnevia.rest;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.UserLoginInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

/** 
 * Request na server  
 */
public class ZalneviaHttpRequest {

	/** kazdy volani jdou s unikatnim IMEI telefonu */
	public static final String HEADER_IMEI = "ZALNEVIA_UDID";
	
	/** kazdy volani jdou s unikatnim ID hw telefonu */
	public static final String HEADER_HARDWAREID = "ZALNEVIA_HWID";
	
	/** kazde volani jde s appKey */
	public static final String HEADER_APPKEY = "ZALNEVIA_APPKEY";
	
	/** Ke kazdemu volani se posila verze app */
	public static final String HEADER_VERSION = "ZALNEVIA_APP_VERSION";
	
	/* pokud je uzivatel prihlasen, tak se pri kazdem volani posila jeho sessionid */
	public static final String HEADER_SESSION = "ZALNEVIA_SSID";
		
	/** Jazyk teto aplikace */
	public static final String HEADER_LANGUAGE = "ZALNEVIA_LANGUAGE";
	
	/** Rozliseni zarizeni */
	public static final String HEADER_DIMENSIONS = "ZALNEVIA_SCREEN";
	
	private final ZalneviaApplication mApp;
	private final String mMedthod;
	private final List<HttpParam> mParams;
	
	/**
	 * Created once per instance and closed at the end of execute, so each instance serves a single
	 * execute call.
	 */
	private final AndroidHttpClient mHttpClient = AndroidHttpClient.newInstance("zalnevia-android");
	

	public ZalneviaHttpRequest(ZalneviaApplication app, String method) {
		mApp = app;		
		mMedthod = method;
		mParams = new ArrayList<HttpParam>();
	}

	/**
	 * Prida parametr, pokud key i value nejsou null
	 */
	public void addParameter(String key, String value) {
		// Pairs with a null key or value are dropped silently rather than sent as empty values.
		if (value != null && key != null) {
			mParams.add(new HttpParam(key, value));
		}
	}
	
	/**
	 * Provede dane volani a vrati odpoved jako text
	 */
	public String execute() throws URISyntaxException, IOException {
		String url = getFullUrl();
		
 		// The URI constructor throws URISyntaxException when the assembled string is not a valid
 		// URI.
 		URI uri = new URI(url);
		HttpGet httpGet = new HttpGet(uri);
		
		httpGet.setHeader(HEADER_IMEI, mApp.getUniqueDeviceId());
		httpGet.setHeader(HEADER_HARDWAREID, mApp.getUniqueDeviceId());
		httpGet.setHeader(HEADER_APPKEY, mApp.getAppId());
		httpGet.setHeader(HEADER_VERSION, mApp.getAppVersion());
		httpGet.setHeader(HEADER_DIMENSIONS, mApp.getDimensions());
		httpGet.setHeader(HEADER_LANGUAGE, mApp.getAppLanguage());
		// The session header is sent only when user info exists and its token is non-empty;
		// otherwise the call goes out without it.
		UserLoginInfo ui = mApp.getLoggedInUserInfo();
		if (ui != null) {
			String ssid = mApp.getLoggedInUserInfo().getSessionToken();
			if (!TextUtils.isEmpty(ssid)) {
				httpGet.setHeader(HEADER_SESSION, ssid);
			}
		}
		
		// BasicResponseHandler returns the body as a string for success codes and throws an
		// HttpResponseException, which is an IOException, for statuses of 300 and above.
		BasicResponseHandler handler = new BasicResponseHandler();

		try {
			return mHttpClient.execute(httpGet, handler);
		} finally {
			// Runs whether the request succeeds or throws, so the client is released on every
			// path.
			mHttpClient.close();
		}
	}

	/**
	 * Vyrobi URL s parametry tohoto requestu
	 */
	private String getFullUrl() {
		StringBuilder sb = new StringBuilder(mApp.getServerUrl());
		// The method name is enclosed in slashes: server URL S with method "list" gives "S/list/".
		sb.append("/").append(mMedthod).append("/");
		
		int cnt = 0;
		for (HttpParam param : mParams) {		
			// The first parameter opens the query with "?" and the rest are joined with "&":
			// parameters p1 and p2 give "S/list/?p1&p2", where each part is the value of
			// getForUrl. With no parameters, nothing is added.
			sb.append(cnt == 0 ? "?" : "&");
			sb.append(param.getForUrl());
			cnt++;
		}
		
		return sb.toString();
	}
	
	
	private String getFullUrlWithHeaders() {
		StringBuilder sb = new StringBuilder(mApp.getServerUrl());
		sb.append("/").append(mMedthod).append("/");

		int cnt = 0;
		for (HttpParam param : mParams) {		
			sb.append(cnt == 0 ? "?" : "&");
			sb.append(param.getForUrl());
			cnt++;
		}
		
		sb.append(cnt == 0 ? "?" : "&").append("udid=" + mApp.getUniqueDeviceId());
		sb.append("&hwid=" + mApp.getUniqueDeviceId());
		sb.append("&appkey=" + mApp.getAppId());
		sb.append("&v=" + mApp.getAppVersion());
		sb.append("&lang=" + mApp.getAppLanguage());
		
		UserLoginInfo ui = mApp.getLoggedInUserInfo();
		if (ui != null) {
			String ssid = mApp.getLoggedInUserInfo().getSessionToken();
			if (!TextUtils.isEmpty(ssid)) {
				sb.append("&ssid=" + ssid);
			}
		}
		
		return sb.toString();
	}
}
