/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which is not served.
 * Only the static members FlurryHelper calls are here; they log and send nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void setLogEnabled(boolean enabled) {
	}

	public static void setLogEvents(boolean logEvents) {
	}

	public static void setLogLevel(int level) {
	}

	public static void setUserId(String userId) {
		Log.d(TAG, "user " + userId);
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
	}

	public static void setReportLocation(boolean report) {
	}

	public static void setVersionName(String versionName) {
	}

	/**
	 * The apiKey is ignored and no session is opened, whereas the real SDK starts an analytics
	 * session for that key and later reports events to Flurry.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "start session " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "end session " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, eventId);
	}

	public static void logEvent(String eventId, Map<String, String> params) {
		Log.d(TAG, eventId + " " + params);
	}

	public static void logEvent(String eventId, Map<String, String> params, boolean timed) {
		Log.d(TAG, eventId + " " + params + (timed ? " (timed)" : ""));
	}

	public static void endTimedEvent(String eventId) {
		Log.d(TAG, "end " + eventId);
	}
}
