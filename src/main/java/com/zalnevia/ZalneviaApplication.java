/*
 * Holds process-wide state for the app, such as the cached publications content, the country list,
 * the logged-in user, the content mode and a device id resolved once in onCreate, and offers
 * helpers for screen measurements, storage paths and error reporting. Activities reach it through
 * the Application context and read or replace the cached values with the getters and setters. The
 * nested DownloadProgressDispatcher takes each DownloadInfo update and passes it both to the
 * on-screen item registered for that issue and to a status-bar notification. TempStorage is a
 * static key-value map for handing objects between components.
 */
package com.zalnevia;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalnevia.activities.HtmlViewerActivity;
import com.zalnevia.activities.IssuesActivity;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.base.CountryInfo;
import com.zalnevia.base.DownloadNotificationReceiver;
import com.zalnevia.base.Issue;
import com.zalnevia.base.PublicationsContent;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.billing.BillingService;
import com.zalnevia.billing.Consts;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.download.DownloadInfo;
import com.zalnevia.helpers.Misc;
import com.zalnevia.menu.SortMenu;
import com.zalnevia.pdfviewer.PdfActivity;
import com.zalnevia.rest.ZalneviaServer;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The default uncaught-exception handler is replaced when this object is constructed, and the
 * earlier default is kept in defaultUEH so that crashes are logged and then handled as before.
 */
public class ZalneviaApplication extends Application {

	// Application content variables
	public static final int CONTENT_MODE_PDF = 0;
	/**
	 * Content modes are stored in mContentMode and are also passed to Issue.addDownloadedIssueId
	 * when a download finishes, which records which format an issue was saved in.
	 */
	public static final int CONTENT_MODE_HTML = 1;
	/**
	 * Starting value of mContentMode, so isHtmlConentMode() returns false until setContentMode is
	 * called.
	 */
	public static final int CONTENT_MODE_UNDEFINED = -1;
	public static final String CONTENT_MODE_KEY = "KEY_CONTENT_MODE";

	
	
	/**
	 * Last fallback in onCreate, used when neither the telephony device id nor ANDROID_ID gives a
	 * value.
	 */
	private static final String EMULATOR_DEVICE_ID = "111111";

	/**
	 * Logs only the exception message and then hands off to the previous default handler.
	 * String.valueOf turns a null message into the text "null" rather than failing.
	 */
	private final Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Log.e(ZalneviaApplication.class.getName(), String.valueOf(ex.getMessage()));
			defaultUEH.uncaughtException(thread, ex); // default handling of
														// exceptions
		}
	};
	/**
	 * Captured before the replacement handler is installed, so it holds whatever handler was the
	 * default before this Application existed.
	 */
	private final Thread.UncaughtExceptionHandler defaultUEH;
	{
		// This order matters. If the handler were installed first, defaultUEH would point at
		// _unCaughtExceptionHandler itself and every crash would call the handler over and over.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
	}

	
	/**
	 * Returned as text by getAppVersion through String.valueOf, which gives "2.4".
	 */
	private static final float APPLICATION_VERSION = 2.4f;
	private static final String APP_KEY  = "YOUR_APP_KEY";
	
	// Size of issues thumbnails
	public static final int[] ISSUES_THUMBNAIL_SIZE = new int[] { 260, 360 };

	
	/**
	 * Static lock that guards the per-instance mDeviceId; onCreate writes the id under it and
	 * getUniqueDeviceId reads it under it.
	 */
	private static Object mDeviceIdLock = new Object();
	private String mDeviceId = null;
	
	public static final String LOST_PASSWORD_URL = "http://users.publisher.example/pozabljeno-geslo";
	/**
	 * Stored and read only through the getter and setter. Comparing it against RELOAD_ISSUES_AFTER
	 * is left to callers.
	 */
	protected long mIssuesLastLoadedTimestamp = 0;

	private PublicationsContent mContent;
	private UserLoginInfo mUserLoginInfo;
	private int mContentMode = CONTENT_MODE_UNDEFINED;
	public boolean mReloadIssues = true;
	private CountryInfo mCountryInfo = null;

	public static final boolean ENABLE_SPLASH_SCREEN = true;
	public static final boolean ENABLE_COUNTRY_SELECTION = true;
	// Should gifts functionality be enabled
	public static final boolean ENABLE_GIFTS = true;
	public static final boolean ENABLE_ISSUES_DATE_SELECT = true;
	public static final boolean DEBUG_PRODUCT_KEYS = true;
	public static final boolean ENABLE_BOOKS_FUNCTIONALITY = false;
	// If functionality for single publication is enabled
	public static final boolean ENABLE_SINGLE_PUBLICATION_FUNCTIONALITY = false;
	// RSS News URL
	public static final String SERVER_URL = "https://api.publisher.example/REST";
	public static final String RSS_URL = SERVER_URL + "/livenews/?limit=10&publication=delo_delo";
	public static final String RSS_PUBLICATION_IDENTIFIER = "delo_slovenskenovice";
	public static final int NUM_RSS_ARTICLES = 10;
	public static final String SINGLE_PUBLICATION_IDENTIFIER = "delorevije_mojmikro";
	public static final String SINGLE_PUBLICATION_NAME = "Moj Mikro";
	public static final String SLOVENSKENOVICE_ISSUES_IDENTIFIER = "delo_slovenskenovice";
	

	public static final SortMenu.SortOrder DEFAULT_SORT_ORDER = SortMenu.SortOrder.ReleaseDate;
	
	// Factor to convert image to thumbnail in HTML mode. Must be float number.
	public static final float HTML_THUMB_SCALE_FACTOR = 3f;

	
	/**
	 * Private variable for lock to prevent RSS download in multiple activities
	 * at once.
	 */
	private static float sRssDownloadLock = 0f;

	// Time the RSS is stored before realod
	public static final long RSS_RELOAD_TIME_MILIS = 1 * 60 * 60 * 1000; // 1 hour

	private Login.Listener mLoginListener;
	private Handler mLoginHandler;
	
	public static final int RELOAD_ISSUES_AFTER = 600000; //10 minutes
	
	private List<CountryInfo> mCountries = null;
	private long mCountriesLastLoadedTimestamp = 0;
	
	
	/**
	 * Assumes external storage is available. The returned path is the app's external files
	 * directory with "/data" appended, and every content, issue and RSS path is built from it.
	 */
	public String getContentRootDirectory() {
		File root = getExternalFilesDir(null);
		return root.getAbsolutePath() + File.separator + "data";
	} 
	
	
	/**
	 * Convenience overload that turns the numeric issue id into text and delegates to the String
	 * version.
	 */
	public String getContentDirectory(int issuesId, boolean isHtml) {
		return getContentDirectory(Integer.toString(issuesId), isHtml);
	}
	
	public String getContentDirectory(String issueId, boolean isHtml) {
		// HTML content goes to a sibling folder with "html" appended to the id. For issue "42"
		// this gives root/42 for PDF and root/42html for HTML.
		return getContentRootDirectory() + "/" + issueId + (isHtml ? "html" : "");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every image load gets memory and disk caching by default, with up to five loader
		// threads.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc().build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(
				defaultOptions).threadPoolSize(5).build();
		ImageLoader.getInstance().init(config);

		Issue.loadDownloadedIssuesIds(getApplicationContext(), true);

		// Get Device id
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is resolved in order: the telephony device id, then
		// Settings.Secure.ANDROID_ID, then EMULATOR_DEVICE_ID. The result is never null.
		String id = null;
		if (tManager != null)
			id = tManager.getDeviceId();
		if (id == null) {
			id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
		if (id == null) {
			id = EMULATOR_DEVICE_ID;
		}
		synchronized (mDeviceIdLock)
		{
			mDeviceId = id;
		}
		
		// Built here rather than in a field initializer because its constructor calls
		// getBaseContext(), which is only set once the Application is attached.
		downloadProgressDispatcher = new DownloadProgressDispatcher();
	}

	public int[] getIssuesViewPageViewSize() {
		return mIssuesViewPageViewSize;
	}

	public void setIssuesViewPageViewSize(int[] mIssuesViewPageViewSize) {
		this.mIssuesViewPageViewSize = mIssuesViewPageViewSize;
	}

	/**
	 * @return the mContent
	 */
	public PublicationsContent getContent() {
		return mContent;
	}

	/**
	 * Caches the given content
	 */
	public void cacheContent(PublicationsContent content) {
		mContent = content;
	}

	private int[] mIssuesViewPageViewSize = null;
	private static final double MIN_SCREEN_DIAGONAL_FOR_TABLET = 6.5;

	/**
	 * Works out the physical diagonal in inches as sqrt((w/xdpi)^2 + (h/ydpi)^2) and compares it
	 * with 6.5. For example, 800x1280 pixels at 213 dpi gives 3.76 and 6.01 inches, a diagonal of
	 * about 7.09, so the method returns true.
	 */
	public boolean isTablet(Display display) {
		int widthScreen = 0;
		int heightScreen = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		// getSize exists only from HONEYCOMB_MR2 onward. Older versions use the deprecated
		// getWidth/getHeight.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			widthScreen = size.x;
			heightScreen = size.y;
		} else {
			widthScreen = display.getWidth();
			heightScreen = display.getHeight();
		}
		
		display.getMetrics(metrics);
		double x = Math.pow(widthScreen / metrics.xdpi, 2);
		double y = Math.pow(heightScreen / metrics.ydpi, 2);
		double screenInches = Math.sqrt(x + y);
		return screenInches >= MIN_SCREEN_DIAGONAL_FOR_TABLET;
	}

	/**
	 * Returns a new String copy of the id, or "" if onCreate has not stored one yet. Callers
	 * therefore never get null.
	 */
	public String getUniqueDeviceId() {
		String result = "";
		synchronized (mDeviceIdLock)
		{
			if (mDeviceId != null)
			{
				result = new String(mDeviceId);
			}
		}
		
		return result;
	}
	
	public String getAppLanguage() {
		return "sl";
	}
	
	public String getServerUrl() {
		// A JVM system property "zalnevia.server.url" overrides SERVER_URL when it is set.
		return System.getProperty("zalnevia.server.url", SERVER_URL);
	}
	
	
	public String getAppId() {
		return APP_KEY;
	}

	public String getAppVersion() {
		return String.valueOf(APPLICATION_VERSION);
	}
	
	
	
	public CountryInfo getCountryInfo() {
		return mCountryInfo;
	}
	
	public void setCountryInfo(CountryInfo countryInfo) {
		this.mCountryInfo = countryInfo;
		}

	
	public long getCountriesLastLoadedTimestamp() {
		return mCountriesLastLoadedTimestamp;
	}

	public void setCountriesLastLoadedTimestamp(
			long mCountriesLastLoadedTimestamp) {
		this.mCountriesLastLoadedTimestamp = mCountriesLastLoadedTimestamp;
	}

	/**
	 * @return the mCountries
	 */
	public List<CountryInfo> getCountries() {
		return mCountries;
	}

	/**
	 * @param mCountries the mCountries to set
	 */
	public void setCountries(List<CountryInfo> mCountries) {
		this.mCountries = mCountries;
	}

	public boolean needToLoadCountries() {
		// Returns true when no list is cached or when more than 6000 ms have passed since the last
		// load. With a load at time T, a call at T+5000 returns false and a call at T+7000 returns
		// true.
		return (mCountries == null) || ((new Date()).getTime() - 6000) > this.mCountriesLastLoadedTimestamp;
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so the login callbacks below run on that
	 * thread. This must be called from a thread that has a Looper, usually the main thread.
	 */
	public void setLoginListener(Login.Listener listener) {
		this.mLoginListener = listener;
		this.mLoginHandler = new Handler();
	}

	/**
	 * Does not store userLoginInfo itself. It only posts UserLogedIn when the session token
	 * differs from the one held in mUserLoginInfo. If setLogedUserInfo is called with the same
	 * info before this method, the tokens match and no callback is posted.
	 */
	public void userLogedIn(final UserLoginInfo userLoginInfo,
			final boolean refreshContent) {
		if (userLoginInfo == null) {
			// A null login is treated as a logout and goes through the same path as an explicit
			// logout.
			userLogedOut(refreshContent);
		} else {
			if ( (getLoggedInUserInfo() == null) || (!getLoggedInUserInfo().getSessionToken().equals(userLoginInfo.getSessionToken()))) {
				if (mLoginListener != null && mLoginHandler != null) {
					mLoginHandler.post(new Runnable() {
						@Override
						public void run() {
							mLoginListener.UserLogedIn(userLoginInfo,
									refreshContent);
						}
					});
				}
			}
		}
	}

	/**
	 * Does nothing when no user is stored, so repeated logouts notify the listener only once.
	 */
	public void userLogedOut(final boolean refreshContent) {
		if (mUserLoginInfo != null) {
			mUserLoginInfo = null;
			if (mLoginListener != null) {
				mLoginHandler.post(new Runnable() {
					@Override
					public void run() {
						mLoginListener.UserLogedOut(refreshContent);
					}
				});
			}

		}
	}

	public void setLogedUserInfo(UserLoginInfo info) {
		mUserLoginInfo = info;
	}

	public synchronized UserLoginInfo getLoggedInUserInfo() {
		return mUserLoginInfo;
	}

	/**
	 * Two nulls count as the same session. One null and one non-null do not. Otherwise the
	 * comparison is left to UserLoginInfo.isSameSession.
	 */
	public static boolean isSameSession(UserLoginInfo u1, UserLoginInfo u2) {
		
		boolean result = false;
		if (u1 == null) {
			if (u2 == null) {
				result = true;
			}
		} else {
			if (u2 != null) {
				result = u1.isSameSession(u2);
			}
		}
		return result;
	}

	/**
	 * Gives the current display size in pixels as "WIDTHxHEIGHT", for example "720x1280". Width
	 * and height follow the current orientation.
	 */
	public String getDimensions() {
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		return Integer.toString(width) + "x" + Integer.toString(height);
	}

	/**
	 * Only one listener is held at a time. Each set replaces the previous one, and payment events
	 * that arrive while it is null are dropped.
	 */
	private BillingService.PaymentErrorListener mPaymentErrorListener;

	public void setPaymentErrorListener(
			BillingService.PaymentErrorListener paymentErrorListener) {
		mPaymentErrorListener = paymentErrorListener;
	}
	
	// Interface method to purchase observer
	public void onPaymentError(String errorCode) {
		if (mPaymentErrorListener != null) {
			mPaymentErrorListener.onPaymentError(errorCode);
		}
	}

	// Interface method for observer to purchase
	public void onPurchaseResponse(Consts.PurchaseState purchaseState, String productId,
			String orderId, long purchaseTime, String developerPayload) {
		if (mPaymentErrorListener != null) {
			mPaymentErrorListener.onPurchaseResponse(purchaseState, productId,
					orderId, purchaseTime, developerPayload);
		}
	}
	
	public boolean isNetworkConnectionAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// True only if there is an active network that is connected or connecting. With no active
		// network, getActiveNetworkInfo returns null and the result is false.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	/**
	 * Sends the error report to server. If sending of error report fails then
	 * it is saved to database.
	 * 
	 * On success the protected method purgeErrorMessages(...) is called, which
	 * can be overridden.
	 * 
	 * @param e
	 */
	public void sendErrorReport(Exception e) {
		sendErrorReport(Log.getStackTraceString(e));
	}

	public void sendErrorReport(String errorMessage, Exception e) {
		// The message comes first, then a newline, then the full stack trace from
		// Log.getStackTraceString.
		sendErrorReport(errorMessage + "\n" + Log.getStackTraceString(e));
	}

	public void sendErrorReport(String errorMessage) {
		ZalneviaServer server = ZalneviaServer.getInstance(this);
		// The call returns only after the server gives its result. On success purgeErrorMessages
		// runs, and on failure the text is kept in the database through
		// DatabaseHelper.saveErrorLog.
		if (server.sendErrorReport(errorMessage)) {
			purgeErrorMessages(server);
		} else {
			// If report is not send then save it to database
			OpenHelperManager.getHelper(this, DatabaseHelper.class)
					.saveErrorLog(errorMessage);
		}
	}

	/**
	 * Empty hook here, called only after a successful send. Subclasses can override it to send or
	 * clear earlier saved reports.
	 */
	protected void purgeErrorMessages(ZalneviaServer server) {

	}

	
	
	public long getIssuesLastLoadedTimestamp() {
		return mIssuesLastLoadedTimestamp;
	}

	public void setIssuesLastLoadedTimestamp(long mIssuesLastLoadedTimestamp) {
		this.mIssuesLastLoadedTimestamp = mIssuesLastLoadedTimestamp;
	}




	/**
	 * Measures the root of external storage, not the app's content directory. For example,
	 * 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes.
	 */
	public long getFreeSpace() {
		File path = Environment.getExternalStorageDirectory(); // Get path for
																// the SDCard
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize(); // Get the block size in bytes
		long availableBlocks = stat.getAvailableBlocks(); // Number of free
															// blocks
		return availableBlocks * blockSize; // Calulate the available space

	}

	public boolean isHtmlConentMode() {
		return (mContentMode == CONTENT_MODE_HTML);
	}
	
	public int getContentMode() {
		return mContentMode;
	}
	
	public void setContentMode(int contentMode) {
		this.mContentMode = contentMode;
	}
	
	/**
	 * Empties the content root recursively through Misc.rmrf but keeps the root folder itself.
	 * Nothing happens if the folder does not exist.
	 */
	public void deleteAllContent() {
		File root = new File(getContentRootDirectory());
		if (root.exists() && root.isDirectory()) {
			for(File file : root.listFiles()) {
				Misc.rmrf(file);		
			}
		}
	}

/**
 * Width in the current orientation, so the value changes when the device rotates.
 */
public int getScreenWidth() {
	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
	int width = 0;
	
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	Point size = new Point();
	display.getSize(size);
	width = size.x;
	} else {
		width = display.getWidth(); // deprecated
	}
	
	return width;
}

/**
 * Despite the name, this returns the longer side of the display whatever the orientation, for
 * example 1280 for both 720x1280 and 1280x720.
 */
public int getMaxScreenWidth() {
	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
	int height = 0;
	
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	Point size = new Point();
	display.getSize(size);
	height = Math.max(size.x, size.y);
	} else {
		height = Math.max(display.getWidth(), display.getHeight()); // deprecated
	}
	
	return height;
}

/**
 * Returns the display size in the device's natural orientation as [width, height]. At 90 or 270
 * degrees the reported size is already swapped, so it is swapped back: 1280x720 at ROTATION_90
 * becomes [720, 1280].
 */
public int[] getPortraitAndLandscapeWidth() {
	int[] resp = new int[2];
	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		Point size = new Point();
		display.getSize(size);
		resp[0] = size.x;
		resp[1] = size.y;
	} else {
		resp[0] = display.getWidth();
		resp[1] = display.getHeight();
	}
	
    switch (display.getRotation()) {
    case Surface.ROTATION_0: // This is display orientation
    	break;
    case Surface.ROTATION_90:
		int tmp = resp[0];
		resp[0] = resp[1];
		resp[1] = tmp;		
    	break;

    case Surface.ROTATION_180:
        break;

    case Surface.ROTATION_270:
		int tmp1 = resp[0];
		resp[0] = resp[1];
		resp[1] = tmp1;
    	break;

    default:
    }
	
	return resp;
}

@Deprecated
public static float getHtmlFontSizeCorrectionFactor(boolean mobile ) {
	
	// API levels up to GINGERBREAD_MR1 get the lower pair of factors. The mobile flag picks
	// between the two values in each pair.
	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
		return  (mobile?0.5f:0.76f);
	}
	return  (mobile?0.6f:0.82f);
}

/**
 * Scales existingSize by the shorter screen side for portrait or the longer side for landscape,
 * then divides by density. toCheck/100 is integer division, so 720 becomes 7. With existingSize
 * 2.5 and density 2.0 this gives 7*2.5/2 = 8.75, returned as "8.75px".
 */
public static String getCalculatedFontSize(Context context, float existingSize, boolean portrait) {
	
	Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
	int toCheck = 0;
	// The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 15.0 is formatted
	// as "15".
	DecimalFormat floatFormat = new DecimalFormat("#.##");
	
	int width = 0;
	int height = 0;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		height = size.y;
	} else {
		width = display.getWidth();
		height = display.getHeight();
	}
	
	// Makes width the shorter side and height the longer one, so the portrait flag, not the
	// current rotation, decides which side is used.
	if (width > height) {
		int tmp = width;
		width = height;
		height = tmp;
	}
		

	DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	
	if (portrait) {
		toCheck = width;
		return floatFormat.format(((toCheck/100*existingSize)/metrics.density)) + "px";
		
	} else {
		toCheck = height;
	return floatFormat.format(((toCheck/100*existingSize)/metrics.density)) + "px";
	}
	
	
}


/**
 * Returns the current time in seconds if the lock was free or has been held for 3600 seconds or
 * more, and that value is the token to pass to releaseRssDownloadLock. Returns 0 if another holder
 * took the lock less than an hour ago.
 */
public synchronized long getRssDownloadLock() {
	long tst = (new Date().getTime())/1000;
	if ((sRssDownloadLock == 0f)
			|| ((tst - sRssDownloadLock) >= 3600f)) {
		sRssDownloadLock = tst;
	} else {
		tst = 0;
	}
	return tst;
}

public synchronized void releaseRssDownloadLock(long tst) {
	// Clears the lock only for a token at least as recent as the stored timestamp. A 0 returned by
	// a failed acquire therefore never releases a lock held by someone else.
	if(tst >= sRssDownloadLock) {
		sRssDownloadLock = 0f;
	}
}

public String getRssContentDirectory() {
	return getContentRootDirectory() + File.separator + "rss";
}


/**
 * Navigation data for RSS is kept in rss/nav.dat under the content root.
 */
public File getRssContentNavigationDataPath() {
	return new File(getRssContentDirectory() + File.separator + "nav.dat");
}

public DownloadProgressDispatcher downloadProgressDispatcher;

/**
 * Dispatches download progress to registered items and notifications
 */
public class DownloadProgressDispatcher {
		
		/**
		 * Only one activity is tracked. UI updates are posted to its thread, and while it is null
		 * no item is updated and no progress is stored.
		 */
		private Activity mActivity = null;
		private final Object mItemsMapLock = new Object();
		private final Object mProgressMapLock = new Object();
		/**
		 * mItemsMap maps issue ids to the visible receivers of the current activity. mProgressMap
		 * keeps the last DownloadInfo per issue so items registered later can show the right
		 * state. mNotificationsMap is keyed by issue id as well.
		 */
		private final SparseArray<DownloadNotificationReceiver> mItemsMap = new SparseArray<DownloadNotificationReceiver>();
		private final SparseArray<DownloadInfo> mProgressMap = new SparseArray<DownloadInfo>();
		private final SparseArray<CNotification> mNotificationsMap = new SparseArray<CNotification>();
		
		private final NotificationManager mNotificationManager;
		
		public DownloadProgressDispatcher() {
			mNotificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		/**
		 * Clears every registered item, because items from the previous activity no longer belong
		 * to the screen. The new activity has to register its items again.
		 */
		public void registerActivity(Activity activity) {
			mActivity = activity;
			
			synchronized(mItemsMapLock)
			{
				mItemsMap.clear();
			}
		}
		
		/**
		 * Replaces any earlier receiver for this id, then replays the last stored progress. An
		 * item shown while a download is running starts in the waiting or downloading state with
		 * the current percentage.
		 */
		public void registerItem(int id, final DownloadNotificationReceiver item) {
			synchronized(mItemsMapLock)
			{
				mItemsMap.remove(id);
				mItemsMap.put(id, item);
			}
			
			DownloadInfo downloadInfo = null;
			
			synchronized (mProgressMapLock)
			{
				downloadInfo = mProgressMap.get(id);
			}
			
			if (downloadInfo != null) {
				boolean isHtml = downloadInfo.isHtml();
				if (downloadInfo.getStatus() == DownloadInfo.Status.PENDING) { // waiting
					item.setWaitingState(isHtml);
				} else if (downloadInfo.getStatus() == DownloadInfo.Status.DOWNLOADING) { // in progress
					item.setDownloadingState(isHtml);
					item.setDownloadProgress(downloadInfo.getProgress(), isHtml);
				}
			}
		}
		
		/**
		 * Drops the stored progress and notification entry for an issue. Both maps are changed
		 * under mProgressMapLock.
		 */
		public void unregister(int id) {
			synchronized(mProgressMapLock)
			{
				mProgressMap.remove(id);
				mNotificationsMap.remove(id);
			}
		}
		
		/**
		 * The status-bar notification is updated for every call. The on-screen item is updated,
		 * and the progress stored, only when both an activity and a receiver for this issue are
		 * registered.
		 */
		public void update(final DownloadInfo downloadInfo)
		{
			DownloadNotificationReceiver item = null;
			synchronized(mItemsMapLock)
			{
				item = mItemsMap.get(downloadInfo.getIssue().getId());
			}
			if ((mActivity != null) && (item != null)) {
				final DownloadNotificationReceiver finalItem = item;
				// The download goes on while this waits for the UI thread, so its state is taken now.
				final int dlStatus = downloadInfo.getStatus();
				final int progress = downloadInfo.getProgress();
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						boolean isHtml = downloadInfo.isHtml();
						switch (dlStatus) {
						case DownloadInfo.Status.PENDING: // waiting
							finalItem.setWaitingState(isHtml);
							break;
						case DownloadInfo.Status.DOWNLOADING: // in progress
							// At progress 0 the item is first switched into the downloading state.
							// Later updates only move the percentage.
							if (progress == 0) {
								finalItem.setDownloadingState(isHtml);
							}
							finalItem.setDownloadProgress(progress, isHtml);
							break;
						case DownloadInfo.Status.FINISHED: // unzipped
							// On FINISHED the issue is recorded as downloaded in its HTML or PDF
							// mode and unregistered before the item is told. A later registerItem
							// for the same id then finds no stale progress.
							Issue.addDownloadedIssueId(downloadInfo.getIssue().getId(), downloadInfo.isHtml() ? ZalneviaApplication.CONTENT_MODE_HTML : ZalneviaApplication.CONTENT_MODE_PDF );
							unregister(downloadInfo.getIssue().getId());
							finalItem.downloadFinished(isHtml);
							break;
						case DownloadInfo.Status.ERROR: // error
						case DownloadInfo.Status.CANCELED: // canceled
							finalItem.setNormalState(isHtml);
							break;
						}
					}
				});
				
				synchronized(mProgressMapLock)
				{
					// Stored after the UI runnable is posted, so a FINISHED update may be stored
					// again after the runnable has already unregistered it.
					mProgressMap.put(downloadInfo.getIssue().getId(), downloadInfo);
				}
			}
			
			notify(downloadInfo, false);
		}
		
		/**
		 * When no notification is cached for the issue, a new one is built. Its tap target depends
		 * on the status: FINISHED opens the HTML or PDF viewer, PENDING and DOWNLOADING open the
		 * issues list, and other statuses get an empty Intent.
		 */
		public void notify(DownloadInfo downloadInfo, boolean canceled) {
			CNotification notification = mNotificationsMap.get(downloadInfo.getIssue().getId());
			if (notification == null) {
				String contentTitle = getResources().getString(R.string.newspaper_download_title)
						.replace("{0}", downloadInfo.getIssue().getPublicationTitile())
						.replace("{1}", downloadInfo.getIssue().getTitle());
				downloadInfo.getIssue().getPublicationTitile(); 
				Intent notificationIntent = null;
				int flags = 0;
				if (downloadInfo.getStatus() == DownloadInfo.Status.FINISHED) { // unzipped
					
					if (downloadInfo.isHtml()) {
						notificationIntent = new Intent(getBaseContext(), HtmlViewerActivity.class);
						notificationIntent.putExtra("issue_id", downloadInfo.getIssue().getId());
					} 
					else {
						notificationIntent = new Intent(getBaseContext(), PdfActivity.class);
						notificationIntent.putExtra("publication_id", downloadInfo.getPublicationId());
						notificationIntent.putExtra("external_id", downloadInfo.getIssue().getId());
					}
					// Finished downloads are removed when tapped, and FLAG_INSISTENT repeats the
					// alert sound until the notification is cancelled or opened.
					flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
				}
				else if ((downloadInfo.getStatus() == DownloadInfo.Status.DOWNLOADING) || (downloadInfo.getStatus() == DownloadInfo.Status.PENDING)) // in progress or waiting
				{
					notificationIntent = new Intent(getBaseContext(), IssuesActivity.class);
					notificationIntent.putExtra("publication_identifier", downloadInfo.getPublicationId());
					notificationIntent.putExtra("publication_title", downloadInfo.getIssue().getPublicationTitile());
				}
				else {
					notificationIntent = new Intent();
				}
				
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				// The issue id is used as the request code, so each issue gets its own
				// PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one with
				// the same id.
				PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), downloadInfo.getIssue().getId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
				// The notification id is downloadInfo.hashCode(). Posting again under the same id
				// replaces the earlier notification instead of adding a new one.
				notification = new CNotification(downloadInfo.hashCode(), getBaseContext(), contentTitle, contentIntent, flags);
			}
			
			notification.update(downloadInfo, canceled);
			
		}
		
		
		/**
		 * Wraps one legacy Notification with a fixed title, tap target and flags. Only the body
		 * text changes on each update.
		 */
		private class CNotification {
			
			protected int mId;
			protected Notification mNotification;
			protected PendingIntent mIntent;
			protected String mTitle;
			protected Context mContext;
			
			public CNotification(int id, Context context, String title, PendingIntent activityIntent, int flags) {
				this.mId = id;
				mContext = context;
				mTitle = title;
				this.mIntent = activityIntent; 
				
				
				// The ticker shows the app name, and the timestamp is the moment this wrapper is
				// created.
				mNotification = new Notification(R.drawable.icon, getResources().getString(R.string.app_name), System.currentTimeMillis());
				mNotification.flags |= flags; 
			}
			
			public void update(DownloadInfo downloadInfo, boolean canceled) {
				String contentText = "";
				
				// The canceled argument takes priority over the status, so a cancel request shows
				// the canceled text whatever the DownloadInfo status is.
				if (canceled) {
					contentText = getString(R.string.download_canceled);
				}
				else
				{
					switch (downloadInfo.getStatus())
					{
					case DownloadInfo.Status.PENDING: // waiting
						contentText = getResources().getString(R.string.waiting_for_download);
						break;
					case DownloadInfo.Status.DOWNLOADING: // in progress
						String progress = downloadInfo.getProgress() + "";
						contentText = getResources().getString(R.string._d_download_progress).replace("{0}", progress);
						break;
					case DownloadInfo.Status.FINISHED: // unzipped
						contentText = getResources().getString(R.string.download_done);
						//Play NotificationSound
						MediaPlayer mp = MediaPlayer.create(ZalneviaApplication.this, R.raw.notification_sound);
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp)
							{
								mp.release();
							}
						});
						mp.start();
						break;
					case DownloadInfo.Status.ERROR: // error
						contentText = getResources().getString(R.string.dowload_error);
						break;
					case DownloadInfo.Status.CANCELED: // canceled
						contentText = getResources().getString(R.string.download_canceled);
						break;
					}
				}
				
				// setLatestEventInfo refreshes title, text and tap target, and notify with the
				// same mId updates the existing entry in the status bar.
				mNotification.setLatestEventInfo(mContext, mTitle, contentText, mIntent);
				mNotificationManager.notify(mId, mNotification);
			}
		}

	}

/**
 * A process-wide static map for passing objects between components that cannot share them
 * directly.
 */
public static class TempStorage {

    private static HashMap<String, Object> mStorage = new HashMap<String, Object>();

    /**
     * Null values are ignored, so put(key, null) leaves any earlier value for that key in place.
     */
    public static void put(String key, Object o) {
            if (o != null) {
                mStorage.put(key, o);
            }

    }
    
    /**
     * Returns null for a missing key. Because nulls are never stored, null here always means the
     * key is absent.
     */
    public static Object get(String key) {
    	return mStorage.get(key);
    }

    /**
     * Object is removed from storage
     */
    public static Object pop(String key) {
    	// Removes the entry and returns it, or returns null if the key was absent, so an object
    	// can be taken only once.
    	return mStorage.remove(key);
    }

    public static boolean containsKey(String key) {
            return mStorage.containsKey(key);

    }

}

}
