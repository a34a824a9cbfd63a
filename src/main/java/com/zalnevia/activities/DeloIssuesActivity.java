/*
 * Shows a horizontal strip of publication issues, with the selected issue's table of contents and
 * supplements beside it, and routes read, download, purchase and cancel actions for those issues.
 * Start-up shows a splash screen while InitTask fetches the latest issues and an optional
 * notification banner. Later loads go through LoadIssuesTask, which replaces the list, loads a
 * window around a chosen date, or pages older or newer issues and merges them into mIssues. Each
 * per-issue fetch runs as a LoadIssueTask kept in mLoadIssueTasks until it hands the issue to
 * DownloadManager. Login state and the content mode are kept in the activity's preferences, and
 * purchase callbacks arrive through a registered observer that reloads the list.
 */
package com.zalnevia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.dialog.Confirmation;
import com.zalnevia.activities.dialog.DateSelectorDialog;
import com.zalnevia.activities.dialog.DeloAccount;
import com.zalnevia.activities.dialog.DeloLogin;
import com.zalnevia.activities.dialog.Information;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.activities.dialog.PurchaseDialog;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.base.HeaderListener;
import com.zalnevia.base.Issue;
import com.zalnevia.base.ProductKey;
import com.zalnevia.base.Publication;
import com.zalnevia.base.TDate;
import com.zalnevia.base.TocArticle;
import com.zalnevia.base.ZalneviaNotification;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.billing.BillingService;
import com.zalnevia.billing.Consts;
import com.zalnevia.billing.PurchaseObserver;
import com.zalnevia.billing.ResponseHandler;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.download.DownloadManager;
import com.zalnevia.helpers.DeloLegacy;
import com.zalnevia.helpers.Misc;
import com.zalnevia.layouts.DeloHeader;
import com.zalnevia.layouts.DeloPagerIssue;
import com.zalnevia.layouts.DeloPurchaseStatus;
import com.zalnevia.layouts.DeloSupplementInfo;
import com.zalnevia.layouts.HScroller;
import com.zalnevia.pdfviewer.PdfActivity;
import com.zalnevia.rest.ZalneviaServer;
import com.zalnevia.views.BannerView;
import com.zalnevia.views.SplashScreen;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeloIssuesActivity extends Activity implements Login.Listener, HeaderListener, DeloPagerIssue.PagerIssueHandler {

	protected static final String TAG = DeloIssuesActivity.class.getName();
	/**
	 * Four days in milliseconds: 1000*60*60*24*4 = 345,600,000. LoadIssuesTask subtracts it from a
	 * chosen day and adds it to that day, which gives a nine-day window.
	 */
	protected static final long MILIS_IN_4DAYS = 1000l*60*60*24*4;
	
	public static final String IVPVS_WIDTH_KEY = "ivpvs_width";
	public static final String IVPVS_HEIGHT_KEY = "ivpvs_height";
		
	public static final String PUBLICATION_ID = "delorevije_mojmikro";
			
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    protected static final int CONFIRM_CANCEL_DOWNLOAD = 20001;
    protected static final int ISSUE_DATE_SELECTED = 20002;
    protected static final int PURCHASE = 20003;
    protected SplashScreen mSplashScreen = null;
    protected ZalneviaApplication mApplication = null;
    protected UserLoginInfo mUserInfo = null;
    protected InitTask mInitTask = null;
    /**
     * Each place that starts a new LoadIssuesTask first cancels the one held here; onPostExecute
     * sets it back to null.
     */
    protected LoadIssuesTask mLoadIssuesTask = null;
    protected DeloHeader mHeader = null;
    protected RelativeLayout mContentRootContainer = null;
	protected HScroller mIssuesScroller = null;    
	protected TDate mDateSelected = null;
	/**
	 * Sorted with Collections.sort before use. The paging code treats index 0 as the oldest issue
	 * and the last index as the newest, and paging merges cap the list at 20.
	 */
	protected List<Issue> mIssues = null;
	protected RelativeLayout mDiskFreeIcon = null;
	private IssuesPurchaseObserver mIssuesPurchaseObserver = null;
	/**
	 * Set once in onCreate from the layout. It is passed to the strip, to the login and
	 * downloaded-issues screens, and used to choose the package size given to DownloadManager.
	 */
	protected boolean mIsMobile = false;
	/**
	 * Set while an older or newer page is loading, so clearLoadingPrevNext knows which strip
	 * indicator to hide.
	 */
	private boolean mLoadingPrev = false;
	private boolean mLoadingNext = false;
	protected DatabaseHelper mDatabaseHelper = null;
    /**
     * Issue whose actions are accepted directly by downloadIssue, purchaseIssue, cancelDownload
     * and readIssue; any other issue must be in selectedSupplements.
     */
    protected Issue selectedIssue;
    /**
     * Per-issue fetch tasks keyed by issue id. downloadIssue checks it to ignore a repeat request
     * while a fetch for the same id is still running.
     */
    protected SparseArray<LoadIssueTask> mLoadIssueTasks;
    protected List<Issue> selectedSupplements;
    protected LinearLayout mSupplementsContainer;
    
    private BannerView mBannerView;
    
    protected TextView mTocContainer;
    protected SplashScreen mProgressOverlay;
    /**
     * Formatted tables of contents keyed by issue id. InitTask and the full or date-window loads
     * clear it on their background thread.
     */
    protected SparseArray<SpannableStringBuilder> mTocCache;
    /**
     * Set by displayToc, separately from selectedIssue. setContentMode uses it to pick the date to
     * reselect and to decide whether a reload is needed.
     */
    protected Issue mSelectedIssue;



    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		// The content mode is read from preferences before the layout is inflated, then pushed to
		// the application, header and strip, so every view starts in the stored mode.
		mApplication = (ZalneviaApplication)getApplication();
		mApplication.getPortraitAndLandscapeWidth();
		mContentMode = restoreContentMode();
		mApplication.setContentMode(mContentMode);
        
        setContentView(R.layout.delo_issues);
        
        {
            // determine, whether the we are running on mobile or not (on mobile there is element R.id.delo_issues_header_mobile, it is not present on tablet)
        	mIsMobile = findViewById(R.id.delo_issues_header_mobile) != null;
        }
        mTocCache = new SparseArray<SpannableStringBuilder>();
    	// The progress dispatcher later receives each issue and supplement view through
    	// registerItem.
    	mApplication.setLoginListener(this);
    	mApplication.downloadProgressDispatcher.registerActivity(this);
    	
        mContentRootContainer = (RelativeLayout)findViewById(R.id.delo_issues_content_container);
        mSplashScreen = (SplashScreen)findViewById(R.id.delo_issues_splash_screen);
        mBannerView = (BannerView)findViewById(R.id.notifications_container);
        
        // If the lookup or cast throws, mDiskFreeIcon stays null; setFreeSpaceInfo catches the
        // exception that follows.
        try {
        	mDiskFreeIcon = (RelativeLayout)findViewById(R.id.indicator_container);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        mProgressOverlay = (SplashScreen)findViewById(R.id.progress_overlay);
		((TextView)mProgressOverlay.findViewById(R.id.splash_text)).setText(R.string.progress_refresh_message);        
		
		mTocContainer = (TextView)mContentRootContainer.findViewById(R.id.delo_left_toc_container);
		mSupplementsContainer = (LinearLayout)mContentRootContainer.findViewById(R.id.delo_left_supplements_container);
		
		// Must run before the strip is configured, because isUserLoggedIn below reads mUserInfo.
		restoreUserInfo();
		
    	// The splash stays in front until onInitSuccess or onInitFailed hides it.
    	mSplashScreen.SetSplashScreenText(getString(R.string.progress_init_message));
    	mSplashScreen.bringToFront();
    	mSplashScreen.setVisibility(View.VISIBLE);
    	
    	mHeader = (DeloHeader)mContentRootContainer.findViewById(R.id.delo_issues_header);
    	mHeader.setContentMode(mContentMode);
    	mHeader.setHeaderListener(this);

		// A missing view or package lookup failure only leaves the version label unset.
		try {
			 TextView versionNumberView = (TextView) findViewById(R.id.app_version);
			  PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			  String version = getString(R.string.app_name) + " " + pInfo.versionName;
			  versionNumberView.setText(version);
			} catch (Exception e) {
			 // version label is optional
			}    	
    	
    	mIssuesScroller = (HScroller)findViewById(R.id.delo_icons_stripe);  
    	mIssuesScroller.setContentMode(mContentMode, isUserLoggedIn(), mIsMobile);
    	mIssuesScroller.setItemSelectedHandler(new HScroller.ScrollerHandler() {
    		
    		@Override
    		public void itemSelected(View view) {

				// A null view means no item is selected. Any exception while selecting, for
				// example a view that is not a DeloPagerIssue, is only logged.
				if (view != null) {
	            	try {
	    				issueSelected(((DeloPagerIssue) view).getIssue());
	    			} catch (Exception e) {
	    				Log.d(TAG, "itemSelected exception", e);
	    				e.printStackTrace();
					}
				}                
            }

			// Pages issues older than the oldest loaded date. A running load is cancelled and its
			// indicators hidden first, so only this request's flag stays set. With no issues
			// loaded there is no anchor date, so it only hides the indicators.
			@Override
			public synchronized void loadOlder() {
				if (mIssues != null && mIssues.size() > 0) {
					if (mLoadIssuesTask != null) {
						mLoadIssuesTask.cancel(true);
						clearLoadingPrevNext();
					}
					mLoadingPrev = true;
					mLoadIssuesTask = new LoadIssuesTask(mIssues.get(0).getDate(), true, false);			
					mLoadIssuesTask.execute();
				} else {
					clearLoadingPrevNext();
				}
			}

			// Mirror of loadOlder, anchored on the newest loaded date and appending to the list.
			@Override
			public synchronized void loadNewer() {
				if (mIssues != null && mIssues.size() > 0) {
					if (mLoadIssuesTask != null) {
						mLoadIssuesTask.cancel(true);
						clearLoadingPrevNext();
					}
					
					mLoadingNext = true;
					mLoadIssuesTask = new LoadIssuesTask(mIssues.get(mIssues.size()-1).getDate(), false, true);			
					mLoadIssuesTask.execute();
				} else {
					clearLoadingPrevNext();
				}
				
			}
    	});
    	mLoadIssueTasks = new SparseArray<LoadIssueTask>();
    	
    	// Starts with no reload request pending; onResume reloads only when this flag is set or
    	// the list is stale.
    	mApplication.mReloadIssues = false; //init variable    	
    	
		// The Handler is created on the main thread and passed to the observer. The observer is
		// registered here and again in onStart, and unregistered in onStop.
		mIssuesPurchaseObserver = new IssuesPurchaseObserver(new Handler());
		ResponseHandler.register(mIssuesPurchaseObserver);    	
    	    	
    	if (mApplication.isNetworkConnectionAvailable() == true) { 
    		
    		// The timestamp is set before InitTask starts, so the onResume that follows onCreate
    		// does not see the list as stale and start a second load.
    		mApplication.setIssuesLastLoadedTimestamp(new Date().getTime());    		    		
    		mInitTask = new InitTask();
    		mInitTask.execute();
    	} else {
    		// Without a network connection the splash is only hidden, which leaves an empty strip
    		// until a later reload.
    		onInitFailed();
    	}
    	
    	DeloLegacy.deleteOldAppContent();
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.onStartSession(this);
		// Registered again on every start, because onStop unregisters it.
		ResponseHandler.register(mIssuesPurchaseObserver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause, so the next onCreate restores the mode last used.
		storeContentMode(mContentMode);
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryHelper.onEndSession(this);
		ResponseHandler.unregister(mIssuesPurchaseObserver);
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		
		// Reread on every resume, so a login or logout stored in the application while this
		// activity was paused is picked up.
		restoreUserInfo();
		
		// reload when requested or when the issues are older than 10 minutes
		if (mApplication.isNetworkConnectionAvailable()) { 
    		// Reloads only when a connection exists, and only when a reload was requested or
    		// RELOAD_ISSUES_AFTER milliseconds have passed since the last successful load. The
    		// flag is cleared first, so one request triggers one reload.
    		if (mApplication.mReloadIssues || (new Date().getTime() - mApplication.getIssuesLastLoadedTimestamp()) >= ZalneviaApplication.RELOAD_ISSUES_AFTER) {
    			mApplication.mReloadIssues = false;
    			reloadLastIssues();
    		}
    	}
		
		setFreeSpaceInfo();
		
	}
	
	/**
	 * Builds a three-line label: the free-space heading at 0.9 size, the free space formatted by
	 * Misc.convertDownloadSizeText, and a management hint at 0.7 size colored #b7b7b7. Any
	 * failure, including a null indicator view, is printed and the indicator stays as it was.
	 */
	private void setFreeSpaceInfo() {
		try {
			SpannableStringBuilder sb = new SpannableStringBuilder();
			SpannableString s = new SpannableString(getResources().getString(R.string.disk_free) + "\n" );
			   s.setSpan(new RelativeSizeSpan(0.9f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);				
				sb.append(s);
			
			sb.append(Misc.convertDownloadSizeText(mApplication.getFreeSpace()) + "\n");	

			SpannableString s1 = new SpannableString(getResources().getString(R.string.disk_menage));
			   s1.setSpan(new RelativeSizeSpan(0.7f), 0, s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			   s1.setSpan(new ForegroundColorSpan(Color.parseColor("#b7b7b7")), 0, s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);		
			sb.append(s1);
			
		((TextView)mDiskFreeIcon.findViewById(R.id.disk_free)).setText(sb);
		mDiskFreeIcon.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		
	}
	
	/**
	 * Hides only the indicators whose loading flag is set, then resets both flags. It is called
	 * when paging starts, when it cannot start, and after every list load.
	 */
	private synchronized void clearLoadingPrevNext() {
		// disable indicators
		if (mLoadingPrev)
			mIssuesScroller.hideLoadPrevIndicator();
		if (mLoadingNext)
			mIssuesScroller.hideLoadNextIndicator();
		
		mLoadingPrev = false;
		mLoadingNext = false;	
	}
	
	@Override
	public void UserLogedIn(UserLoginInfo userInfo, boolean reloadContent) {
		mUserInfo = userInfo;
		storeUser(userInfo);
		mApplication.setLogedUserInfo(userInfo);
		if (reloadContent) {
			mApplication.mReloadIssues = false;
			reloadLastIssues();
		}
	}
	
	
	
	/**
	 * Prefers the user held by the application and falls back to preferences, copying a restored
	 * user back into the application. The analytics user id is the email for a named user and
	 * "anonymous" otherwise.
	 */
	public void restoreUserInfo() {
		mUserInfo = mApplication.getLoggedInUserInfo();
		if (mUserInfo == null) {
			mUserInfo = loadUser();
			if (mUserInfo != null) {
				mApplication.setLogedUserInfo(mUserInfo);
			}
		}
		if (mUserInfo != null) {
			FlurryHelper.setUserId(mUserInfo.isAnonymous() ? "anonymous" : mUserInfo.getEmail());
		} else
			FlurryHelper.setUserId("anonymous");
	}
	
	/**
	 * Returns the stored mode, or HTML when none was stored, so a first start opens in HTML mode.
	 */
	private int restoreContentMode(){
		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		int contentMode = preferences.getInt("KEY_CONTENT_MODE", ZalneviaApplication.CONTENT_MODE_UNDEFINED);
		
		if (contentMode == ZalneviaApplication.CONTENT_MODE_UNDEFINED) {
			contentMode = ZalneviaApplication.CONTENT_MODE_HTML;
		} 
		return contentMode;
	}
	
	private void storeContentMode(int contentMode) {
		SharedPreferences.Editor editor = getPreferences(Activity.MODE_PRIVATE).edit();
		editor.putInt("KEY_CONTENT_MODE", contentMode);
		editor.commit();		
	}	
	
	/**
	 * Null removes all four keys, which makes loadUser return null afterwards; otherwise each
	 * field is written under its own key.
	 */
	private void storeUser(UserLoginInfo userInfo) {
		SharedPreferences.Editor editor = getPreferences(Activity.MODE_PRIVATE).edit();

		if (userInfo == null) {
			editor.remove("ss_name_token");
			editor.remove("ss_username_token");
			editor.remove("ss_email_token");
			editor.remove("ss_session_token");
		} else {
			editor.putString("ss_name_token", userInfo.getName());
			editor.putString("ss_username_token", userInfo.getUsername());
			editor.putString("ss_email_token", userInfo.getEmail());
			editor.putString("ss_session_token", userInfo.getSessionToken());
		}
		editor.commit();
	}
	
	/**
	 * The presence of the session key alone decides whether a user is rebuilt. Missing name,
	 * username or email values default to empty strings.
	 */
	private UserLoginInfo loadUser() {
		SharedPreferences sharedPreferences = getPreferences(Activity.MODE_PRIVATE);
		return sharedPreferences.contains("ss_session_token") 
				? new UserLoginInfo(sharedPreferences.getString("ss_name_token", ""), 
						sharedPreferences.getString("ss_username_token", ""), 
						sharedPreferences.getString("ss_email_token", ""),
						sharedPreferences.getString("ss_session_token", null)) 
				: null;
	}
	
    private void hideSplashScreen() {
        //enable content
    	mSplashScreen.setVisibility(View.GONE);
    	
    	mContentRootContainer.bringToFront();
    	mContentRootContainer.setVisibility(View.VISIBLE);
    }
    
    /**
     * A downloaded banner image takes priority; a notification with only a message is shown in an
     * information dialog instead. The issues are sorted before they become mIssues, and the strip
     * is filled with no preferred date, so it scrolls to the last view.
     */
    private void onInitSuccess(List<Issue> issues, ZalneviaNotification notification, Bitmap notificationBitmap) {
    	
    	hideSplashScreen();
    	
		if (notificationBitmap != null) {
			mBannerView.setBannerImage(notificationBitmap);
			mBannerView.setVisibility(View.VISIBLE);
			mBannerView.bringToFront();			
		}  else if (notification != null && !TextUtils.isEmpty(notification.getMessage())) {
			Information.show(this, getResources().getText(R.string.common_info_title).toString(), notification.getMessage());			
		}   	
    	
    	Collections.sort(issues);
    	mIssues = issues;
    	setIssuesThumbnails(null);
    }    
    
    private void setIssuesThumbnails(TDate selectedIssueDate) {
    	
    	// An empty or missing list gets a single centered message view instead of issue views, and
    	// no scrolling happens.
    	if (mIssues == null || mIssues.size() == 0) {
    		TextView tv = new TextView(this);
    		tv.setText(getResources().getString(R.string.issue_no_issues));
    		tv.setGravity(Gravity.CENTER);
    		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    		tv.setLayoutParams(lp);
    		mIssuesScroller.addItem(tv);
			return;
         }
		
		// select issue with given date, otherwise the last one
		int issueSelectIndex = -1;
		int items = 0;

		// The match is recorded before items is incremented for that issue, so it equals the
		// number of views already created, which is the index its own view receives. Example: in
		// HTML mode with A (HTML), B (no HTML) and C (HTML) and C's date given, A gets view 0, B
		// gets none, and C matches at 1. If several issues share the date, the last one wins.
		for (int n = 0; n < mIssues.size(); n++) {
    		Issue issue = mIssues.get(n);
    		if (issue.getDate().equals(selectedIssueDate)) {
    			issueSelectIndex = items;
    		}
    		// In content mode 1, issues without HTML content get no view. The scroll index counts
    		// the views only.
    		if (mContentMode != ZalneviaApplication.CONTENT_MODE_HTML || issue == null || issue.hasHtmlContent()) {
    			items++;
                // Each view is bound to its issue and access status, then registered under the
                // issue id so download progress updates reach it.
                DeloPagerIssue dpi = (DeloPagerIssue)mIssuesScroller.createItem(R.layout.delo_pager_issue, true);
                dpi.setIssue(issue, this, mContentMode);
                dpi.setPurchaseStatus(issue.getAccessStatus(mUserInfo != null, mContentMode), mContentMode == 1);
                mApplication.downloadProgressDispatcher.registerItem(issue.getId(), dpi);
    		}
    	} //for    	
	
		// Scrolls to the last strip item when no date was given or none matched.
		if (issueSelectIndex == -1) {
			// no issue with the given date, display the last one
			issueSelectIndex = items-1;
		}
		
		// Still -1 only when no view was created, for example when every issue lacks HTML content
		// in HTML mode; nothing is scrolled then.
		if (issueSelectIndex != -1) {
			mIssuesScroller.scrollToItem(issueSelectIndex);
		}    	
    }
    
    private void onInitFailed() {
    	hideSplashScreen();
    }
    
    @Override
    public void UserLogedOut(boolean refresh) {
    		mUserInfo = null;
    		storeUser(null);
    		mApplication.setLogedUserInfo(null);
    		if (refresh) {
    			mApplication.mReloadIssues = false;
    			reloadLastIssues();
    		}
    }
    
    /**
     * PDF mode formats the issue's getToc list; the other modes format its getDtoc list. A null
     * issue throws after mSelectedIssue has been set to null; the exception is printed and the old
     * text stays.
     */
    public void displayToc(Issue issue) {
    	try {
    		mSelectedIssue=issue;
    		int issueId = issue.getId();
    		// reuse cached table of contents if present
    		SpannableStringBuilder sb = mTocCache.get(issueId, null);
    		if (sb == null)  {
    		    if (mContentMode == ZalneviaApplication.CONTENT_MODE_PDF) 
    	    		sb = createToc(issue.getToc()); 
    		    else {
    		    	sb = createToc(issue.getDtoc());
    		    }    
    		}
    		mTocContainer.setText(sb);

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }
    
    @SuppressLint("DefaultLocale")
	protected SpannableStringBuilder createToc(List<TocArticle> tocList) {
    	SpannableStringBuilder sb = new SpannableStringBuilder(); 
		if (tocList != null && tocList.size() > 0) {
			for (TocArticle toc : tocList) {
    			String s = toc.getCategory();
    			if (!TextUtils.isEmpty(s)) {
    				// The category is shown at 12dip in the category color; an empty category adds
    				// neither it nor its spacer.
    				SpannableString ss = new SpannableString(s.toUpperCase() + "\n");
    				ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.delo_toc_category_color)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    				ss.setSpan(new AbsoluteSizeSpan(12, true), 0, s.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    				sb.append(ss);
    				
    				ss = new SpannableString(" \n");
    				ss.setSpan(new AbsoluteSizeSpan(3, true), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);				
    				sb.append(ss);
    			}
    			String st = toc.getSubTitle();
    			if (!TextUtils.isEmpty(st)) {
    				// The subtitle is shown at 11dip in the subtitle color and only when it is not
    				// empty.
    				SpannableString ss = new SpannableString(st + "\n");
    				ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.delo_toc_toc_subtitle_color)), 0, st.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    				ss.setSpan(new AbsoluteSizeSpan(11, true), 0, st.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);				
    				sb.append(ss);
    			}
    			SpannableString ss = new SpannableString(toc.getTitle() + "\n");				
    				sb.append(ss);
        		ss = new SpannableString(" \n");
    				ss.setSpan(new AbsoluteSizeSpan(7, true), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);				
    				sb.append(ss);
    		}
		} 
		return sb;
	}
    
    /**
     * Rebuilds the supplement list from scratch. It is visible only in PDF mode and INVISIBLE
     * otherwise, which keeps its space in the layout. Each view gets this activity as its handler,
     * so its actions come back through the same action methods, which accept the issue because the
     * list is stored in selectedSupplements.
     */
    public void displaySupplements(List<Issue> supplements) {
    	mSupplementsContainer.setVisibility(mContentMode == ZalneviaApplication.CONTENT_MODE_PDF ? View.VISIBLE : View.INVISIBLE);
    	mSupplementsContainer.removeAllViews();
    	
    	LayoutInflater layoutInflater = getLayoutInflater();
		for (int n=0;n<supplements.size();n++) {
			Issue s = supplements.get(n);
	        DeloSupplementInfo dsi = (DeloSupplementInfo)layoutInflater.inflate(R.layout.delo_supplement_info, mSupplementsContainer, false);
	        dsi.setPurchaseStatusGoneIfHidden(true);
	        mSupplementsContainer.addView(dsi);
			dsi.setIssue(s);
			dsi.setPurchaseStatus(s.getAccessStatus(mUserInfo != null, 0));
			dsi.setPagerIssueHandler(this);
            mApplication.downloadProgressDispatcher.registerItem(s.getId(), dsi);
		}
		selectedSupplements = new ArrayList<Issue>();
		selectedSupplements = supplements;
    }
    
	@Override
	public void downloadIssue(Issue issue, boolean isHtml, final DeloPurchaseStatus purchaseStatus) {
		
		if (selectedIssue.getId() == issue.getId()) {		
			
			// get type of connection;
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	
			Map<String,String> issueParams = new HashMap<String, String>();
			// getActiveNetworkInfo returns null when there is no active network, and -1 is passed
			// as the type then.
			issueParams.put("Connection_type", FlurryHelper.getConnectionType(cm.getActiveNetworkInfo() == null ? -1 : cm.getActiveNetworkInfo().getType()));
			issueParams.put("Issue_type", isHtml ? "html" : "pdf");
			issueParams.put("Issue_id", String.valueOf(issue.getId()));
			issueParams.put("Issue_name", issue.getPublicationTitile());
			FlurryHelper.logEvent("Download_issue_event", issueParams, true);			
			
			int issueId = issue.getId();
	
			//get pending download task
			LoadIssueTask old = mLoadIssueTasks.get(issueId, null);
			// A finished or cancelled task is dropped and replaced; a running one makes this call
			// return, so repeated requests start only one fetch.
			if (old != null) {
				if (old.isCancelled() || old.getStatus() == AsyncTask.Status.FINISHED) {
					mLoadIssueTasks.delete(issueId);					
				} else {
					return; 
				}					
			}
			
			LoadIssueTask loadTask = new LoadIssueTask(issue.getPublicationIdentifier(), issueId, isHtml, purchaseStatus);
			loadTask.execute(); //this step will save the issue object in field 'mIssue'
			
			// Kept so onActivityResult can cancel it. LoadIssueTask removes itself after handing
			// the issue to DownloadManager.
			mLoadIssueTasks.put(issueId, loadTask); 
		} else {
			for (int i=0; i<selectedSupplements.size(); i++) {
				Issue supplement = selectedSupplements.get(i);
				
				if (supplement.getId() == issue.getId()) {
					
					// get type of connection;
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

					Map<String,String> issueParams = new HashMap<String, String>();
					issueParams.put("Connection_type", FlurryHelper.getConnectionType(cm.getActiveNetworkInfo() == null ? -1 : cm.getActiveNetworkInfo().getType()));
					issueParams.put("Issue_type", isHtml ? "html" : "pdf");
					issueParams.put("Issue_id", String.valueOf(issue.getId()));
					issueParams.put("Issue_name", issue.getPublicationTitile());
					FlurryHelper.logEvent("Download_issue_event", issueParams, true);			

					int issueId = issue.getId();

					//get pending download task
					LoadIssueTask old = mLoadIssueTasks.get(issueId, null);
					if (old != null) {
						if (old.isCancelled() || old.getStatus() == AsyncTask.Status.FINISHED) {
							mLoadIssueTasks.delete(issueId);					
						} else {
							// This return leaves the whole method, not only the loop.
							return; 
						}					
					}

					LoadIssueTask loadTask = new LoadIssueTask(issue.getPublicationIdentifier(), issueId, isHtml, purchaseStatus);
					loadTask.execute(); //this step will save the issue object in field 'mIssue'

					mLoadIssueTasks.put(issueId, loadTask); 
				}				
			}
		}		
	}
	
	@Override
	public void purchaseIssue(Issue issue) {
		
		if (selectedIssue.getId() == issue.getId()) {
			boolean keysExist = false;
	        Intent intent = new Intent(mApplication, PurchaseDialog.class);
	        ProductKey pk = issue.getProductKey();
	        if (pk!=null) {
                pk.setProductDescription(getResources().getString(R.string.delo_product_key_block_text).replace("{0}", Misc.formatDeloPurchaseDate(issue.getDate())));
	       	    intent.putExtra("productKey", pk); 
	       	    keysExist = true;
	        }
	        ArrayList<ProductKey> subscriptionKeys = issue.getSubscriptionKeys(); 
	        if (subscriptionKeys != null && subscriptionKeys.size() > 0) {
	       	    intent.putParcelableArrayListExtra("subscriptionKeys", subscriptionKeys); 
	       	    keysExist = true;
	        }
	        if (keysExist) {
	            intent.putExtra("issueId", issue.getId());
	      	    startActivityForResult(intent, PURCHASE);
	        } else {
		        Toast.makeText(this, getResources().getString(R.string.product_info_failed), Toast.LENGTH_SHORT).show();	        	
	        }
		} else {
			for (int i=0; i<selectedSupplements.size(); i++) {
				Issue supplement = selectedSupplements.get(i);
				
				if (supplement.getId() == issue.getId()) {			
					
					boolean keysExist = false;
					Intent intent = new Intent(mApplication, PurchaseDialog.class);
					ProductKey pk = issue.getProductKey();
					if (pk!=null) {
						pk.setProductDescription(getResources().getString(R.string.delo_product_key_block_text).replace("{0}", Misc.formatDeloPurchaseDate(issue.getDate())));
						intent.putExtra("productKey", pk); 
						keysExist = true;
					}
					ArrayList<ProductKey> subscriptionKeys = issue.getSubscriptionKeys(); 
					if (subscriptionKeys != null && subscriptionKeys.size() > 0) {
						intent.putParcelableArrayListExtra("subscriptionKeys", subscriptionKeys); 
						keysExist = true;
					}
					if (keysExist) {
						intent.putExtra("issueId", issue.getId());
						startActivityForResult(intent, PURCHASE);
					} else {
						Toast.makeText(this, getResources().getString(R.string.product_info_failed), Toast.LENGTH_SHORT).show();	        	
					}	

				}			
			}
		}		
	}	
	
	@Override
	public void cancelDownload(Issue issue) {
		
		if (selectedIssue.getId() == issue.getId()) {
		    
			Intent intent = new Intent(mApplication, Confirmation.class);
		       intent.putExtra("title_key", getResources().getString(R.string.confirmation_dialog_title));
		       intent.putExtra("text_key", getResources().getString(R.string.confirmation_dialog_text));
		       intent.putExtra("issue_id_key", Integer.toString(issue.getId()) );
		       startActivityForResult(intent , CONFIRM_CANCEL_DOWNLOAD);
		} else {
			for (int i=0; i<selectedSupplements.size(); i++) {
				Issue supplement = selectedSupplements.get(i);
				
				if (supplement.getId() == issue.getId()) {
					
					Intent intent = new Intent(mApplication, Confirmation.class);
					intent.putExtra("title_key", getResources().getString(R.string.confirmation_dialog_title));
					intent.putExtra("text_key", getResources().getString(R.string.confirmation_dialog_text));
					intent.putExtra("issue_id_key", Integer.toString(issue.getId()) );
					startActivityForResult(intent , CONFIRM_CANCEL_DOWNLOAD);					
				}				
			}
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only RESULT_OK results are handled, so backing out of either dialog changes nothing.
    	if (resultCode == RESULT_OK) {
        	switch (requestCode) {
			case CONFIRM_CANCEL_DOWNLOAD: 
				boolean response = data.getBooleanExtra("response_key", false);
				if (response) {
					int issueId;
					// An id that cannot be parsed is logged and ends this case; an id of 0 is
					// skipped below.
					try {
						issueId = Integer.parseInt(data.getStringExtra("issue_id_key"));
					} catch (Exception e) {
						Log.e(TAG, "onActivityResult (" + CONFIRM_CANCEL_DOWNLOAD + ") exception", e);
						break;
					}
					if (issueId != 0) {
						DownloadManager downloadManager = DownloadManager.getInstance();
						if (downloadManager != null) {
							downloadManager.cancelDownload(issueId);
						}
						// Removed from the map before it is cancelled, so a later downloadIssue
						// starts a fresh fetch.
						LoadIssueTask loadTask = mLoadIssueTasks.get(issueId, null);
						if (loadTask != null) {
							mLoadIssueTasks.delete(issueId);
							loadTask.cancel(true);
						}
					}
				}
				break;
			case ISSUE_DATE_SELECTED: 
				TDate dateSelected = data.getParcelableExtra("date_key");
				
				// A date other than today loads the window around it. No date, or today's date,
				// falls back to the latest issues and forgets the remembered date.
				if (dateSelected != null && !dateSelected.isToday()) {
					mDateSelected = dateSelected;
					// The strip is cleared and covered by the overlay before the new load starts;
					// LoadIssuesTask hides the overlay again when it finishes.
					clearContentDisplay();
					showProgressOverlay(true);
					if (mLoadIssuesTask != null) 
						mLoadIssuesTask.cancel(true);
					
					mLoadIssuesTask =  new LoadIssuesTask(dateSelected, false, false);
					mLoadIssuesTask.execute();						
				} else {
					mDateSelected = null;
					reloadLastIssues();
				}
				
				break;
	        }
    	}
    	
    }    
    
    @Override
    public void readIssue(Issue issue, boolean isHtml) {
		if (selectedIssue.getId() == issue.getId()) {
	    	if (isHtml) {
	            Intent intent = new Intent(mApplication, HtmlViewerActivity.class);
	            intent.putExtra("issue_id", issue.getId());
	    		startActivity(intent);
	    	} else {
		          Intent intent = new Intent(mApplication, PdfActivity.class);	
		          intent.putExtra("publication_id", issue.getPublicationIdentifier());     
		          intent.putExtra("external_id", issue.getId());		          
	              startActivity(intent);
	    	}	    	
		} else {
			for (int i=0; i<selectedSupplements.size(); i++) {
				Issue supplement = selectedSupplements.get(i);
				
				if (supplement.getId() == issue.getId()) {				
					if (isHtml) {
						Intent intent = new Intent(mApplication, HtmlViewerActivity.class);
						intent.putExtra("issue_id", issue.getId());
						startActivity(intent);
					} else {
						Intent intent = new Intent(mApplication, PdfActivity.class);	
						intent.putExtra("publication_id", issue.getPublicationIdentifier());     
						intent.putExtra("external_id", issue.getId());		          
						startActivity(intent);
					}	    	
				}				
			}
		}
    }
	
	@Override
    public void issueSelected(Issue issue) {
		selectedIssue = issue;
		displayToc(issue);
		displaySupplements(issue.getSupplements());
		mIssuesScroller.setselectedIssue(issue);
	}
    
    /**
     * Clears all content disaplays
     */
    public void clearContentDisplay() {
    	mIssuesScroller.clear();
    	mTocContainer.setText("");
    	mSupplementsContainer.removeAllViews();
    }
    
    /**
     * Reloads last issues.
     */
    @Override
    public void reloadLastIssues() {
		// The strip's container height is pinned before the strip is cleared. The overlay then
		// hides the strip, any running list load is cancelled, and a LoadIssuesTask with no date
		// fetches the latest issues.
		FlurryHelper.logEvent("Reload_last_issues_event");
		
    	mDateSelected = null;
    	setIssuesScrollerExplicitHeight();
    	clearContentDisplay();
		showProgressOverlay(true);
		if (mLoadIssuesTask != null) 
			mLoadIssuesTask.cancel(true);
    	Issue.loadDownloadedIssuesIds(getApplicationContext(), true);
		mLoadIssuesTask =  new LoadIssuesTask(null, false, false);
		mLoadIssuesTask.execute();
    }
    
    /**
     * Guards setIssuesScrollerExplicitHeight so the height is pinned only once per activity
     * instance.
     */
    boolean issuesScrollerHeightSet = false;
    
    /**
     * Sets the height of the strip's grandparent to the strip's current height. getHeight returns
     * 0 before the first layout pass, so a call that early would pin the container to zero.
     */
    protected void setIssuesScrollerExplicitHeight() {
    	if (!issuesScrollerHeightSet) {
    		issuesScrollerHeightSet = true;
    		ViewGroup parent = (ViewGroup)mIssuesScroller.getParent().getParent();
    		ViewGroup.LayoutParams lp = parent.getLayoutParams();
    		lp.height = mIssuesScroller.getHeight();
    		parent.setLayoutParams(lp);
    	}
    }
    
    /**
     * Displays date selector dialog to choose issue release date
     */
    @Override
    public void selectDate() {
		// The remembered date is passed along so the dialog opens on it; without one the dialog
		// receives no date.
		Intent intent = new Intent(mApplication, DateSelectorDialog.class);
		if (mDateSelected != null) {
			intent.putExtra("date_key", mDateSelected);
		}
		startActivityForResult(intent, ISSUE_DATE_SELECTED);
	}

	@Override
	public void showUserProperties() {
        // A null user opens the login dialog. Any stored user, including an anonymous one, opens
        // the account dialog.
        Intent intent = new Intent(mApplication, (mUserInfo == null) ? DeloLogin.class : DeloAccount.class);
        if (mIsMobile) {
        	intent.putExtra("isMobile", true);
        }
        startActivity(intent);
	}		
	
	@Override
	public void showDownloadedIssues() {
        Intent intent = new Intent(mApplication, DeloDownloadedActivity.class);
        if (mIsMobile) {
        	intent.putExtra("isMobile", true);
        }
        startActivity(intent);
	}	
	
	/**
	 * Only the year, month and day change, so the time of day already in cal is kept. With
	 * Calendar.getInstance, the window in LoadIssuesTask is centered on the current time of the
	 * chosen day.
	 */
	public static void setCalendarTime(Calendar cal, TDate d) {
		cal.set(Calendar.YEAR, d.getYear());
		cal.set(Calendar.MONTH, d.getMonth() - 1); //Calendar.MONTH starts form 0, while our TDate.month starts from 1
		cal.set(Calendar.DATE, d.getDay());		
	}
	
	/**
	 * The strip is made INVISIBLE rather than GONE, so it keeps its space behind the overlay.
	 * Hiding the overlay brings the strip to the front again.
	 */
	protected void showProgressOverlay(boolean show) {
		if (show) {
			mIssuesScroller.setVisibility(View.INVISIBLE);
			if (mProgressOverlay != null) {
				mProgressOverlay.setVisibility(View.VISIBLE);
				mProgressOverlay.bringToFront();
			}
		} else {
			if (mProgressOverlay != null) {
				mProgressOverlay.setVisibility(View.GONE);
			}
			mIssuesScroller.setVisibility(View.VISIBLE);
			mIssuesScroller.bringToFront();
		}		
	}
	
	/**
	 * Set from preferences in onCreate, changed by setContentMode and saved in onPause.
	 */
	protected int mContentMode;
	
    /**
     * Runs the first load: the notification check and the latest issues on a background thread,
     * then onPostExecute fills the strip or shows an error toast. A session the server reports as
     * not logged in is logged out, and the request is retried once as anonymous.
     */
    private class InitTask extends AsyncTask<Void, Void, Publication> {
    	
    	private ZalneviaServer mServer = null;
    	private ZalneviaServer.ZalneviaException mServerException = null;
    	private ZalneviaNotification mNotification = null;
    	private Bitmap mBitmap = null;
    	
    	public InitTask() {
        	mServer = ZalneviaServer.getInstance(mApplication);
    	}
    	
		/**
		 * A notification is kept only if it is active and, when its id is positive, differs from
		 * the last id stored in BANNER_SETTINGS; a repeated id is dropped so each banner shows
		 * once. Ids of zero or below skip that check.
		 */
		protected void getNotifications() {
    		try {
    			mNotification = mServer.getNotifications();

    			if (mNotification != null && mNotification.isActive()) {
    				
    				if (mNotification.getId() > 0) {
        					int notificationId = mNotification.getId();
        	    			SharedPreferences settings = getSharedPreferences("BANNER_SETTINGS", Context.MODE_PRIVATE);
        	    			int last_displayed_id = settings.getInt("last_idsplayed_id", 0);
        	    			if (notificationId == last_displayed_id) {
        	    				mNotification = null;
        	    				return;
        	    				
        	    			} else {
        	    				// The id is stored before the image is fetched, so a failed image
        	    				// download still counts as shown.
        	    				SharedPreferences.Editor editor = settings.edit();
        	    				editor.putInt("last_idsplayed_id", notificationId);
        	    				
        	    				// Commit to local.
        	    				editor.commit();
        	    			}

        			}
    				//if anything goes wrong here the notice will not be shown by later checks in onInitSuccess...
    				
    				String url = mNotification.getUrl();
    				// The image is fetched and decoded on this background thread. Any exception
    				// sets the notification to null, and mBitmap stays null because it is assigned
    				// last.
    				if (!TextUtils.isEmpty(url)) {
        				URL bitmapUrl = new URL(mNotification.getUrl());
        				HttpURLConnection conn = (HttpURLConnection) bitmapUrl.openConnection();
        				conn.setDoInput(true);
        				conn.connect();
        				InputStream inputStream = conn.getInputStream();
        				mBitmap = BitmapFactory.decodeStream(inputStream);
    				}
    				
    			} else {
    				mNotification = null;
    			}
			} catch (Exception e) {
				mNotification = null;
				Log.e(ZalneviaActivity.class.getName(), "Unable to retrieve notifications.", e);;
			}
			
    	}
    	
    	@Override

		protected Publication doInBackground(Void... params) {
    		Publication publication = null;
    		// Cleared before any fetch, so tables of contents from an earlier list are not reused.
    		mTocCache.clear();
			
			getNotifications();
    		
    		try {
    			
				publication = mServer.getLastIssues("delo_slovenskenovice", null, false, true);		
			
    		} catch (ZalneviaServer.ZalneviaServerException serverError) {
    			//if login is required, log out user at app side
    			//and repeat request
    			switch (serverError.getErrorCode()) {
    			// Logs out on the server, ignoring any error, then locally without a refresh, and
    			// repeats the request once for an anonymous user.
    			case ZalneviaServer.ZalneviaServerException.ERROR_SERVER_EXCEPTION_NOT_LOGGEDIN:
    				try { mServer.logoutUser(); } catch (Exception e) {}
    				mApplication.userLogedOut(false);
    				
    				//repeat request now for anonymous user
    				try {
    					publication = mServer.getLastIssues("delo_slovenskenovice", null, false, true);		
    				} catch (ZalneviaServer.ZalneviaException e) {
				    	mServerException = e;
    				}	
    				
    				break;
    			// Code 15 replaces the message with the upgrade-application text, then falls
    			// through to default, which records the error.
    			case 15 :
    				serverError.setErrorMessage(getString(R.string.common_upgrade_application));
    			default:
        	    	mServerException = serverError;    				
    			}
		    	
			} catch (ZalneviaServer.ZalneviaException exception) {
		    	mServerException = exception;
			}
    		
    		return publication;
    	}

    	@Override
    	protected void onPostExecute(Publication publication) {
    		
    		mInitTask = null;
            // Success means no exception was stored. The timestamp then marks this as the last
            // load for onResume's staleness check.
            if (mServerException == null) {
            	mApplication.setIssuesLastLoadedTimestamp((new Date()).getTime()); //user now sees the issues
            	onInitSuccess(publication.getIssues(), mNotification, mBitmap);
            } else {
            	// Server errors show their own message; other failures show the generic
            	// communication error. The splash is hidden either way.
            	if (mServerException instanceof ZalneviaServer.ZalneviaServerException) {
            		Toast.makeText(mApplication, mServerException.getErrorMessage(), Toast.LENGTH_LONG).show();
            	} else {
            		Toast.makeText(mApplication, getResources().getString(R.string.remote_comunication_error), Toast.LENGTH_LONG).show();
            	}            	
            	onInitFailed();
            }
    	}    
    }
	
    /**
     * Loads issues in one of four ways chosen by its arguments. No date fetches the latest issues;
     * append fetches up to LIMIT issues from the date on; prepend fetches up to LIMIT issues up to
     * the date; a date with neither flag fetches all issues from four days before to four days
     * after it. onPostExecute replaces or merges the result into mIssues and rebuilds the strip.
     */
    protected class LoadIssuesTask extends AsyncTask<Void, Void, Publication> {
    	
    	private ZalneviaServer mServer = null;
    	private ZalneviaServer.ZalneviaException mServerException = null;
    	/**
    	 * Page size for older and newer requests; the date-window request passes 0 instead.
    	 */
    	private final int LIMIT = 8;

    	private final TDate mDate;
    	private TDate mStartDate;
    	private TDate mEndDate;
    	private final boolean mPrepend;
    	private final boolean mAppend;

    	public LoadIssuesTask(TDate date, boolean prepend, boolean append) {			
    		mDate = date;
    		mStartDate = null;
    		mEndDate = null;
    		mPrepend = prepend;
    		mAppend = append;
        	mServer = ZalneviaServer.getInstance(mApplication);
    	}

    	@Override
    	protected Publication doInBackground(Void... params) {
    		
    		try {
				if (mDate == null) {
					mTocCache.clear();
					return mServer.getLastIssues("delo_slovenskenovice", null, false, true);
				} else if (mAppend) {
					return mServer.getIssues("delo_slovenskenovice", mDate, null, LIMIT, false, true);
				} else if (mPrepend) {
					return mServer.getIssues("delo_slovenskenovice", null, mDate, LIMIT, false, true);
				} else {
					// display issues around the given day
					
					mTocCache.clear();
					
					// Example: for day 10 of a month, the start becomes day 6 and the end day 14,
					// both at the current time of day. Month and year boundaries are handled by
					// Calendar arithmetic.
					Calendar cal = Calendar.getInstance();
					setCalendarTime(cal, mDate);
		
					// get milliseconds for given day, then substract 4 days for the start
					long milisNow = cal.getTimeInMillis();
					cal.setTimeInMillis(milisNow-MILIS_IN_4DAYS);
					mStartDate = new TDate(cal);

					// now add 4 days to the given day for the end
					cal.setTimeInMillis(milisNow + MILIS_IN_4DAYS);
					mEndDate = new TDate(cal);
					return mServer.getIssues("delo_slovenskenovice", mStartDate, mEndDate, 0, false, true);
				}
			} catch (ZalneviaServer.ZalneviaServerException serverError) {
				// A rejected session is logged out and the same branch chosen above is repeated
				// once as anonymous; any other error is only recorded.
				switch (serverError.getErrorCode()) {
				case ZalneviaServer.ZalneviaServerException.ERROR_SERVER_EXCEPTION_NOT_LOGGEDIN:
					try { mServer.logoutUser(); } catch (Exception e) { e.printStackTrace(); } 
    				mApplication.userLogedOut(false);    				
    				try {
						// repeat request;
						if (mDate == null) {
							return mServer.getLastIssues("delo_slovenskenovice", null, false, true);
						} else if (mAppend) {
							return mServer.getIssues("delo_slovenskenovice", mDate, null, LIMIT, false, true);
						} else if (mPrepend) {
							return mServer.getIssues("delo_slovenskenovice", null, mDate, LIMIT, false, true);
						} else {
							// display issues around the given day
							Calendar cal = Calendar.getInstance();
							setCalendarTime(cal, mDate);
			
							// get milliseconds for given day, then substract 4 days for the start
							long milisNow = cal.getTimeInMillis();
							cal.setTimeInMillis(milisNow-MILIS_IN_4DAYS);
							mStartDate = new TDate(cal);
			
							// now add 4 days to the given day for the end
							cal.setTimeInMillis(milisNow + MILIS_IN_4DAYS);
							mEndDate = new TDate(cal);
							return mServer.getIssues("delo_slovenskenovice", mStartDate, mEndDate, 0, true, true);
						}
					} catch (ZalneviaServer.ZalneviaException e) {
						mServerException = e;
					}										
					break;
				// Code 15 replaces the message with the upgrade-application text, then falls
				// through to default, which records the error.
				case 15 :
					serverError.setErrorMessage(getString(R.string.common_upgrade_application));
				default:
	    			mServerException = serverError;
					break;
				}
			} catch (ZalneviaServer.ZalneviaException exception) {
		    	mServerException = exception;
			}
    		// Reached only after an error, and every such path has set mServerException, which
    		// onPostExecute checks.
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Publication publication) {

    		// Runs even after a failure: the task slot is freed, the overlay hidden and both
    		// paging indicators removed.
    		mLoadIssuesTask = null;
    		showProgressOverlay(false);
    		clearLoadingPrevNext();
    		
    		// A page that brings only the duplicate boundary issue reselects the anchor date too.
    		TDate selectDate = mDate;
    		
            if (mServerException == null) {
            	// The strip is always rebuilt from the whole of mIssues, not only from the new
            	// page.
            	mIssuesScroller.clear();
            	mApplication.setIssuesLastLoadedTimestamp((new Date()).getTime()); //user now sees the issues
            	
            	List<Issue> issues = publication.getIssues();
            	Collections.sort(issues);
            	
            	// A full or date-window load replaces the list and selects the requested date; a
            	// null date then selects the last view.
            	if (!mPrepend && !mAppend) {
            		
            		mIssues = issues;
            		selectDate = mDate;
            	} else {
            		int newIssuesSize = (issues == null) ? 0 : issues.size();
            		if (newIssuesSize > 0) {
            			if (mIssues == null) {
            				mIssues = issues;
            				if (mPrepend) {
            					selectDate = issues.get(newIssuesSize - 1).getDate();
            				} else {
            					selectDate = issues.get(0).getDate();
            				}
            			} else {
            				// Example: mIssues holds days 5, 6 and 7 and the older page returns
            				// days 1 to 5. Day 5 is dropped as the overlap, day 4 is selected, and
            				// the list becomes days 1 to 7.
            				if (mPrepend) {
            					// remove last item that should overlap with first item in mIssues
            					if (issues.get(newIssuesSize - 1).getDate().equals(mIssues.get(0).getDate())) {
            						issues.remove(newIssuesSize - 1);
            						newIssuesSize--;
            					}
            					// and select last item from previous set - if any
            					if (newIssuesSize > 0) {
            						selectDate = issues.get(newIssuesSize - 1).getDate();
            						// prepend retrieved items to existing set
            						issues.addAll(mIssues);
            						mIssues = issues;
            					}
            				} else {
            					// remove first item that should overlap with last item in mIssues
            					if (issues.get(0).getDate().equals(mIssues.get(mIssues.size()-1).getDate())) {
            						issues.remove(0);
            						newIssuesSize--;
            					}      					
            					
            					// and select first item from next set - if any
            					if (newIssuesSize > 0) {
            						selectDate = issues.get(0).getDate();
            						// append retrieved items to existing set
            						mIssues.addAll(issues);
            					}
            				}
        				}
            			// now limit set to certain amount
            			int newRange = 20;
            			// Prepending keeps the oldest 20 and appending keeps the newest 20.
            			// Example: 25 issues after an append keep indexes 5 to 24.
            			if (mIssues.size() > newRange) {
            				if (mPrepend) {
            					mIssues = mIssues.subList(0, newRange); 
            				} else {
            					int s = mIssues.size();
            					mIssues = mIssues.subList(s-newRange, s);
            				}
            			}
            		} else {
						// An empty page leaves mIssues unchanged, so the strip is rebuilt around
						// the anchor date where paging started.
						selectDate = mDate;
					}
            	}
            	setIssuesThumbnails(selectDate);
            } else {
            	// On failure only a toast is shown; mIssues is left as it was.
            	if (mServerException instanceof ZalneviaServer.ZalneviaServerException) {
            		Toast.makeText(mApplication, mServerException.getErrorMessage(), Toast.LENGTH_LONG).show();
            	} else {
            		Toast.makeText(mApplication, getResources().getString(R.string.remote_comunication_error), Toast.LENGTH_LONG).show();
            	}            	
            }
    	}
    }	
	
    /**
     * An anonymous user counts as not logged in.
     */
    public boolean isUserLoggedIn() {
    	return (mUserInfo != null && !mUserInfo.isAnonymous()); 
    }

    
    @Override
    public void setContentMode(int contentMode) {
    	FlurryHelper.logEvent("Content_mode_switcg_event", (contentMode == ZalneviaApplication.CONTENT_MODE_PDF) ? "pdf" : "html");
    	mContentMode = contentMode;
    	mSupplementsContainer.setVisibility(contentMode == ZalneviaApplication.CONTENT_MODE_PDF ? View.VISIBLE : View.INVISIBLE);

    	mIssuesScroller.setContentMode(contentMode, isUserLoggedIn(), mIsMobile);
    	// The HTML strip leaves out the issues without HTML, so PDF mode rebuilds it from mIssues.
    	if (contentMode == ZalneviaApplication.CONTENT_MODE_PDF && mSelectedIssue != null) {
    		mIssuesScroller.clear();
    		setIssuesThumbnails(mSelectedIssue.getDate());
    	}
    	
    	if (mSelectedIssue == null) {
    		reloadLastIssues();
    	}
    	
    	displayToc(mSelectedIssue);
    }
    
    /**
     * Reacts to billing callbacks. Any purchase state change reloads the list so access statuses
     * are refreshed; a user cancel reloads too; billing or service unavailability shows an
     * information dialog; OK and item-unavailable responses change nothing.
     */
    private class IssuesPurchaseObserver extends PurchaseObserver {

    	public IssuesPurchaseObserver(Handler handler) {
    		super(DeloIssuesActivity.this, handler);
    	}

    	@Override
    	public void onBillingSupported(boolean supported, String type) {
    	}

    	@Override
    	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productIdentifier,
    			int quantity, long purchaseTime, String developerPayload) {
    		reloadLastIssues();
    	}

    	@Override
    	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
    			Consts.ResponseCode responseCode) {
    		if (responseCode == Consts.ResponseCode.RESULT_OK) {
    	 	} else {
    			if (responseCode == Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE ) {
        			Information.show(DeloIssuesActivity.this, getResources().getText(R.string.in_app_billing_unavailable_title).toString(), getResources().getText(R.string.in_app_billing_unavailable_billing_message).toString());
        		} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
        			reloadLastIssues(); //re-enable buy button
        		} else if (responseCode == Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE) {
        		} else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
        			Information.show(DeloIssuesActivity.this, getResources().getString(R.string.in_app_billing_unavailable_title), getResources().getString(R.string.in_app_billing_unavailable_service_message));
        		}
    	 	}    		
    	}

    	@Override
    	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
    			Consts.ResponseCode responseCode) {
    	}

    }
    
    /**
     * Public with a View parameter, the form a layout onClick attribute binds to; it opens the
     * downloaded-issues screen.
     */
    public void OnSpaceIndicatorClick(View view) {
    	showDownloadedIssues();
    }
    
    /**
     * Obtained from OpenHelperManager on first use and reused afterwards.
     */
    protected DatabaseHelper getDbHelper() {
    	if (mDatabaseHelper == null) {
    		mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
    	}
    	return mDatabaseHelper;
    }
    
    /**
     * Public with a View parameter, the form a layout onClick attribute binds to; it opens the
     * live RSS viewer.
     */
    public void onRssLiveClick(View view) {
    	Log.d("Delo Issues Activity", "onRssLiveClick");
    	Intent intent = new Intent(mApplication, RssHtmlViewerActivity.class);
    	startActivity(intent);
    }
    
    /**
     * Fetches the full issue record for one id before its download starts, retrying once as
     * anonymous when the session is rejected. On success it hands the issue to DownloadManager and
     * removes itself from mLoadIssueTasks. On failure it resets the view to its download state and
     * shows a toast.
     */
    public class LoadIssueTask extends AsyncTask<Void, Void, Issue> {

    	private ZalneviaServer mServer = null;
    	private final String mPublicationId;
    	private final int mIssueId;
    	private final boolean mIsHtml;
    	private ZalneviaServer.ZalneviaException mServerException;
    	private Issue mIssue;
    	private final DeloPurchaseStatus mPurchaseStatus;
    	
    	
    	public LoadIssueTask(String publicationId, int issueId, boolean isHtml, DeloPurchaseStatus purchaseStatus) {
        	mServer = ZalneviaServer.getInstance(mApplication);
        	mPublicationId = publicationId;
        	mIssueId = issueId;
        	mIsHtml = isHtml;
        	mPurchaseStatus = purchaseStatus;
    	}

    	@Override
    	protected void onPreExecute() { 
    		super.onPreExecute();
    	}

    	@Override
    	protected Issue doInBackground(Void... params) {
    		try {
    			return mServer.getIssue(mPublicationId, mIssueId, true);		
    		} catch (ZalneviaServer.ZalneviaServerException serverError) {
				if (serverError.getErrorCode() == ZalneviaServer.ZalneviaServerException.ERROR_SERVER_EXCEPTION_NOT_LOGGEDIN) {
					try { mServer.logoutUser(); } catch (Exception e) {}
    				mApplication.userLogedOut(false);  
    				//repeat request for anonymous user
    				try { 
    					// Repeated once after the local logout, so the issue is requested again
    					// for an anonymous user.
    					return mServer.getIssue(mPublicationId, mIssueId, true);
    				} catch (ZalneviaServer.ZalneviaException exception) {
    			    	mServerException = exception;
    				}
				} else {
	    	    	mServerException = serverError;
				}
			} catch (ZalneviaServer.ZalneviaException exception) {
		    	mServerException = exception;
			}
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Issue issue) {
			mIssue = issue;
    		if (mServerException != null) {    			
    			// Resets the purchase status view to the download action so the download can be
    			// requested again.
    			mPurchaseStatus.showPurchaseStatus(Issue.ISSUE_ACTION_DOWNLOAD, mIsHtml);
    			if (mServerException instanceof ZalneviaServer.ZalneviaServerException) {
    				switch (mServerException.getErrorCode()) {
    				// A rejected session is logged out here too; code 15 swaps in the upgrade
    				// message before the toast.
    				case ZalneviaServer.ZalneviaServerException.ERROR_SERVER_EXCEPTION_NOT_LOGGEDIN:
    					try { mServer.logoutUser(); } catch (Exception e) {} 
        				mApplication.userLogedOut(false);    					
    					break;
    				case 15 :
    					mServerException.setErrorMessage(getString(R.string.common_upgrade_application));
    					break;							
    				}					
					Toast.makeText(mApplication, mServerException.getErrorMessage(), Toast.LENGTH_LONG).show();					
    			} else {
    	    		Toast.makeText(mApplication, getResources().getString(R.string.remote_comunication_error), Toast.LENGTH_LONG).show();
    			}
    		} else {
    			// An HTML request for an issue without HTML content is refused with a toast. The
    			// task then stays in the map as finished until downloadIssue replaces it.
    			if (mIsHtml && !issue.hasHtmlContent()) {
		    		Toast.makeText(mApplication, getResources().getString(R.string.issue_content_no_longer_available), Toast.LENGTH_LONG).show();
    			} else {
					DownloadManager downloadManager = DownloadManager.getInstance();
					
					// With no DownloadManager instance, the request is passed through static
					// fields and the service is started; otherwise the issue goes straight to the
					// existing instance. The last argument is 1 on mobile layouts and 2 otherwise.
					if (downloadManager == null) {
						Intent intent = new Intent(mApplication, DownloadManager.class);
						
						DownloadManager.initialIssue = mIssue;
						DownloadManager.initialIsHtml = mIsHtml;
						DownloadManager.initialPublicationId = mPublicationId;
						DownloadManager.initialPackageSize = mIsMobile ? 1 : 2;
						
						mApplication.startService(DownloadManager.request(intent));
					} else {
						downloadManager.download(mIssue, mPublicationId, mIsHtml, mIsMobile ? 1 : 2);
					}
					// Removed only after a successful handoff, so a failed fetch stays visible to
					// downloadIssue until it is replaced.
					mLoadIssueTasks.delete(issue.getId());
    			}
    		}
    	}
    }    
}
