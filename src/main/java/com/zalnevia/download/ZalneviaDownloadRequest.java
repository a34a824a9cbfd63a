/*
 * Builds an HttpURLConnection for either a whole issue package or a single page and adds device,
 * app, screen and language headers, plus a session header when a user is logged in. Each
 * constructor picks its URL through getPackageUrl or getPageUrl and hands it to _getConnection.
 * The connection is only configured there; connectAndOpenStream connects it and returns the
 * response body.
 */
package com.zalnevia.download;

import android.text.TextUtils;

import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.Page;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Encapsulates a download connection carrying the app's identification
 * headers and the optional session token.
 */
public class ZalneviaDownloadRequest {
	
	private static final String TAG = ZalneviaDownloadRequest.class.getName();

	private final HttpURLConnection mConnection;
	
	/*
	 * Public ctor
	 */

	public ZalneviaDownloadRequest(ZalneviaApplication zalneviaApplication, int issueId, int pkgType) throws IOException {

		mConnection = _getConnection(
				getPackageUrl(zalneviaApplication, issueId, pkgType),
				zalneviaApplication);
	}
	
	public ZalneviaDownloadRequest(ZalneviaApplication zalneviaApplication, Page page) throws IOException {
		// Trial 0 selects the page's first URL.
		this(zalneviaApplication, page, 0);
	}

	public ZalneviaDownloadRequest(ZalneviaApplication zalneviaApplication, Page page, int trial) throws IOException {

		mConnection = _getConnection(
				getPageUrl(page, trial),
				zalneviaApplication);
	}

	private HttpURLConnection _getConnection(URL rUrl, ZalneviaApplication zalneviaApplication) throws IOException {

		// String.replace removes every occurrence of "/REST" from the server URL, not only a
		// trailing one.
		final String pre = zalneviaApplication.getServerUrl().replace("/REST", "");

		StringBuilder lUrl = new StringBuilder(pre + rUrl.getPath());

		HttpURLConnection ucon = (HttpURLConnection) rUrl.openConnection();
		ucon.setDoOutput(true);

		// The same device id is sent under both the UDID and the HWID header.
		ucon.addRequestProperty("ZALNEVIA_UDID", zalneviaApplication.getUniqueDeviceId());
		lUrl.append("?udid=" + zalneviaApplication.getUniqueDeviceId());

		ucon.addRequestProperty("ZALNEVIA_HWID", zalneviaApplication.getUniqueDeviceId());
		lUrl.append("&hwid=" + zalneviaApplication.getUniqueDeviceId());

		ucon.addRequestProperty("ZALNEVIA_APPKEY", zalneviaApplication.getAppId());
		lUrl.append("&appkey=" + zalneviaApplication.getAppId());

		ucon.addRequestProperty("ZALNEVIA_APP_VERSION", zalneviaApplication.getAppVersion());
		lUrl.append("&v=" + zalneviaApplication.getAppVersion());

		ucon.addRequestProperty("ZALNEVIA_SCREEN", zalneviaApplication.getDimensions());

		ucon.addRequestProperty("ZALNEVIA_LANGUAGE", zalneviaApplication.getAppLanguage());
		lUrl.append("&lang=" + zalneviaApplication.getAppLanguage());

		// The session header goes out only when a user is logged in and the token is non-empty.
		if (zalneviaApplication.getLoggedInUserInfo() != null) {
			String ssid = zalneviaApplication.getLoggedInUserInfo().getSessionToken();
			if (!TextUtils.isEmpty(ssid)) {
				ucon.addRequestProperty("ZALNEVIA_SSID", ssid);
				lUrl.append("&ssid=" + ssid);
			}
		}

		return ucon;
	}
	
	/*
	 * Connection/stream
	 */

	public final InputStream connectAndOpenStream() throws IOException {
		mConnection.connect();
		return mConnection.getInputStream();
	}
	
	/*
	 * URLs
	 */

	private URL getPackageUrl(ZalneviaApplication app, int id, int pkgType) throws MalformedURLException {
		// Example: server URL S, id 42 and pkgType 2 give S/package/42/?size=2.
		return new URL(String.format("%s/package/%s/?size=%s", app.getServerUrl(), id, pkgType));
	}
	
	private URL getPageUrl(Page page, int trial) throws MalformedURLException {
		
        URL rUrl = null;
        
        // edition pages
        if (page != null && page.getUrls().size() != 0) {
	        int urlIdx = 0;
	        // Example: with two URLs, trial 1 uses index 1, and trial 2 or more falls back to
	        // index 0.
	        if (trial < page.getUrls().size()) urlIdx = trial; // fall back to the first url on too many retries

	        StringBuilder urlAddress = new StringBuilder(page.getUrls().get(urlIdx));
            // Adds a slash only when one is missing, so both a/b and a/b/ become a/b/.
            if (urlAddress.charAt(urlAddress.length() - 1) != '/') {
                urlAddress.append("/");
            }
            rUrl = new URL(urlAddress.toString());
        }
        
        // Null when the page is null or has no URLs.
        return rUrl;
	}

	public int getContentLength() {
		// Reads the Content-Length header as an int; HttpURLConnection gives -1 when it is absent
		// or unknown.
		return mConnection.getContentLength();
	}
}
