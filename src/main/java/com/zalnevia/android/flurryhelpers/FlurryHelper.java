/*
 * Wraps the Flurry analytics agent. onStartSession sets up logging, crash capture, location
 * reporting, the user id and the app version before it opens a session. The logEvent and
 * endTimedEvent methods forward events, using the string keys and values defined as constants
 * here. The static user_id is shared state, so setUserId must run before onStartSession for the id
 * to reach Flurry, and an empty id is never sent. getConnectionType turns a ConnectivityManager
 * network type into a readable name for event parameters.
 */
package com.zalnevia.android.flurryhelpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper {
	
	private static final String TAG = FlurryHelper.class.getSimpleName();
	
	/**
	 * Read only by onStartSession; an empty value means no user id is set on the agent.
	 */
	public static String user_id = "";

    public static void onStartSession(Context context){
    	
    	// if your app has been packaged with the android:debuggable flag, it's a debug build, otherwise it's a release build
    	final boolean DEBUGGABLE_BUILD = ( ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0);
    	
        // A build marked debuggable gets verbose Flurry logging. Any other build turns the log
        // output off and keeps reporting events.
        if(DEBUGGABLE_BUILD) {
            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setLogEvents(true);
            FlurryAgent.setLogLevel(Log.VERBOSE);
        }else {
            FlurryAgent.setLogEnabled(false);
            FlurryAgent.setLogEvents(true);
        }
        
        if(!TextUtils.isEmpty(user_id)){
        	FlurryAgent.setUserId(user_id);
        }
        
        //Enable Flurry Bug Reporting
        FlurryAgent.setCaptureUncaughtExceptions(true);
        //Enable Flurry Device Location Reporting
        FlurryAgent.setReportLocation(true);

        // The version name comes from the app's own PackageInfo; if that lookup fails, "unknown"
        // is reported so the version is never left unset.
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            FlurryAgent.setVersionName(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            FlurryAgent.setVersionName("unknown");
            e.printStackTrace();
        }

        // Called last, so every setting above is applied before the session opens.
        FlurryAgent.onStartSession(context, API_KEY);
    }

    public static void onEndSession(Context context){
        FlurryAgent.onEndSession(context);
    }

    public static void logEvent(String eventId){
        FlurryAgent.logEvent(eventId);
    }

    /**
     * With timed set to true, the event stays open until endTimedEvent is called with the same
     * eventId.
     */
    public static void logEvent(String eventId, Map<String, String> params, boolean timed) {
        FlurryAgent.logEvent(eventId, params, timed);
    }

    /**
     * Sends a single parameter keyed by CONTENT_TYPE; for example
     * logEvent(DOWNLOAD_ISSUE_EVENT_ID, PDF) reports Download_issue_event with {Content_type=pdf}.
     */
    public static void logEvent(String eventId, String data){
        Map<String, String> params = new HashMap<String, String>();
        params.put(CONTENT_TYPE, data);
        FlurryAgent.logEvent(eventId, params);
    }

    public static void endTimedEvent(String eventId){
        FlurryAgent.endTimedEvent(eventId);
    }
  
    
    /**
     * The annotation silences deprecation warnings from these type constants. Any type not listed,
     * such as a negative value, yields "unknown"; for example ConnectivityManager.TYPE_WIFI gives
     * "TYPE_WIFI".
     */
    @SuppressWarnings("deprecation")
	public static String getConnectionType(int type){
    	switch (type) {
    	case ConnectivityManager.TYPE_MOBILE: 
    		return "TYPE_MOBILE";
    	case ConnectivityManager.TYPE_WIFI: 
    		return "TYPE_WIFI";
    	case ConnectivityManager.TYPE_MOBILE_MMS: 
    		return "TYPE_MOBILE_MMS";
    	case ConnectivityManager.TYPE_MOBILE_SUPL: 
    		return "TYPE_MOBILE_SUPL";
    	case ConnectivityManager.TYPE_MOBILE_DUN: 
    		return "TYPE_MOBILE_DUN";
    	case ConnectivityManager.TYPE_MOBILE_HIPRI: 
    		return "TYPE_MOBILE_HIPRI";
    	case ConnectivityManager.TYPE_WIMAX: 
    		return "TYPE_WIMAX";
    	case ConnectivityManager.TYPE_BLUETOOTH: 
    		return "TYPE_BLUETOOTH";
    	case ConnectivityManager.TYPE_DUMMY: 
    		return "TYPE_DUMMY";
    	case ConnectivityManager.TYPE_ETHERNET: 
    		return "TYPE_ETHERNET";
    	default: return "unknown";
    	}
    }
    
    // Content type
    public static final String CONTENT_TYPE = "Content_type";
    public static final String PDF = "pdf";
    public static final String HTML = "html";
    // User added properties
    public static final String DOWNLOAD_ISSUE_EVENT_ID = "Download_issue_event";
    public static final String ISSUE_NAME = "Issue_name";
	public static final String ISSUE_ID = "Issue_id";
	public static final String ISSUE_TYPE ="Issue_type";
	// Reading mode
	public static final String LIVE = "live";
	public static final String UNKNOWN = "unknown";
	public static final String CONTENT_MODE_SWITCH_EVENT_ID = "Content_mode_switcg_event";
	// Connection type
	public static final String CONNECTION_TYPE = "Connection_type";
	// Delete type
	public static final String DELETE_ALL = "Delete_all";
	public static final String DELETE_OLD = "Delete_old";
	public static final String DELETE_ISSUE_EVENT_ID = "Delete_issue_event";
	public static final String DELETE_ISSUE = "Delete_issue";
	// Reading issue from:
	public static final String DATE_SELECTED_EVENT_ID = "Date_selected_event";
	public static final String READING_ISSUE_EVENT_ID = "Reading_issue_event";
	public static final String RELOAD_LAST_ISSUES_EVENT_ID = "Reload_last_issues_event";
	// User Type
	public static final String USER_TYPE = "User_type";
	public static final String ANONYMOUS = "anonymous";
	//API key
	public static final String API_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * Only stores the id; it takes effect at the next onStartSession call.
     */
    public static void setUserId(String userId){
    	user_id = userId;
    }

}
