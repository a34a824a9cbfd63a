/*
 * Shows downloaded RSS articles as pages of a ViewPager, each page a WebView that loads a local
 * HTML file from the RSS content directory. Index 0 of the page list is a placeholder for the
 * section page, put ahead of the article files found on disk; the other pages load article files
 * named by id and by the current screen orientation. On create, cached files are shown at once
 * when any exist. reloadRss then downloads the feed in the background, deletes files whose id is
 * no longer in it, and rebuilds the adapter. Clicks inside pages come back through a JavaScript
 * bridge, which parses an id from the link's rel value and switches pages on the UI thread.
 */
package com.zalnevia.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.base.WebViewJsInterface;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.download.slovenskenovice.SloNoviceArticle;
import com.zalnevia.download.slovenskenovice.SloNoviceDownloadedFileInfo;
import com.zalnevia.download.slovenskenovice.SlovenskeNoviceRss;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class RssHtmlViewerActivity extends OrmLiteBaseActivity<DatabaseHelper> {

	/**
	 * Compared with the CONTENT_LEVEL_* constants; handleClick acts on image links only when this
	 * equals CONTENT_LEVEL_ARTICLES.
	 */
	protected int mContentLevel = 0;

	private static final String TAG = RssHtmlViewerActivity.class.getName();

	/**
	 * Root of the RSS content: article and section files live in its content subdirectory and page
	 * templates in templates.
	 */
	protected String mContentPath;

	protected int sectionScrollPos = 0;
	/**
	 * Whether reloadRss shows the loading screen; onCreate clears it once cached articles are
	 * already on screen, so a background refresh does not cover them.
	 */
	protected boolean displayProgress = true;

	protected ZalneviaApplication mApplication;

	/**
	 * Bridge object exposed to each page's JavaScript under the name Delo; its methods are called
	 * off the UI thread, so anything touching views is posted with runOnUiThread.
	 */
	private class JsInterface implements WebViewJsInterface {
		private final String TAG = JsInterface.class.getName();

		// Prevent multiple clicks in a row
		private long mClickTst = 0;

		@Override
		@JavascriptInterface
		public void handleClick(String rel) {
			Log.d(TAG, "handle click");
			// Clicks less than 500 ms after the last accepted one are dropped: a click at t=1000
			// is accepted, one at t=1300 returns early and one at t=1600 is accepted. Only
			// accepted clicks move the stored timestamp.
			long tst = new Date().getTime();
			if(tst - mClickTst < 500) {
				Log.d(TAG, "superclick");
				return;
			} else {
				mClickTst = tst;
			}
			Log.d(TAG, "handle click ("+tst+"): " + rel);

			if(rel.startsWith("share")) {
				RssHtmlViewerActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			// Assigned exactly once, so the article Runnable below can capture it.
			int id;
			// Check article id
			try {
				// The refresh link carries no id. Another rel with no digit leaves an empty string,
				// so parseInt throws and the click is ignored here, before any of the branches below.
				id = rel.startsWith("rss_refresh") ? 0 : parseId(rel);
			} catch(Exception e) {
				Log.e(TAG, "handleClick exception", e);
				return;
			}

			// Branches are picked by rel prefix in this order, and the image branch also needs the
			// article content level.
			if(rel.startsWith("section")) {
				try {
					RssHtmlViewerActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
				} catch(Exception e) {
					Log.e(TAG, "displaySection exception", e);
				}
			} else if(rel.startsWith("article")) {
				RssHtmlViewerActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							displayArticle(id);
						} catch(Exception e) {
							Log.e(TAG, "displayArticle exception", e);
						}
					}
				});
			} else if(rel.startsWith("image") && mContentLevel == RssHtmlViewerActivity.CONTENT_LEVEL_ARTICLES){
				RssHtmlViewerActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			} else if(rel.startsWith("rss_refresh")){
				RssHtmlViewerActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadRss();
					}
				});
			}
		}

		/**
		 * Keeps only digits and minus signs and parses the rest: "article_42" gives 42 and
		 * "section-1" gives -1. Digits in two places are joined, so "a1_2" gives 12.
		 */
		private int parseId(String rel) {
			return Integer.parseInt(rel.replaceAll("[^\\d\\-]+", ""));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_viewer_activity);

		mApplication = (ZalneviaApplication) getApplication();
		mContentPath = mApplication.getRssContentDirectory();
		loadingScreen = (RelativeLayout) findViewById(R.id.loading_screen);
		// Lists the article files already on disk without checking them against a feed, so the
		// pager can show them before the download finishes.
		getAllArticleFiles();
		if (downloadedFileInfo != null && downloadedFileInfo.size() > 1) { // index 0 is the section placeholder
			ShowContent();
			displayProgress = false;
		}
		// Runs even when cached content is shown; when it completes it replaces the adapter.
		reloadRss();
	}

	/**
	 * Creates a new adapter over the current downloadedFileInfo list on each call. The adapter
	 * keeps that list reference, so a later rescan that replaces the field shows only after
	 * ShowContent runs again. Three pages on each side of the current one are kept alive.
	 */
	private void ShowContent() {
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setOffscreenPageLimit(3);
		mViewPagerAdapter = new ViewPagerAdaper(downloadedFileInfo, this);
		mViewPager.setAdapter(mViewPagerAdapter);

	}

	/**
	 * Downloads the feed off the UI thread, prunes and rescans the local files in doInBackground,
	 * then rebuilds the pager in onPostExecute.
	 */
	private void reloadRss() {
		new AsyncTask<Void, Void, List<SloNoviceArticle>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(displayProgress){
					loadingScreen.setVisibility(View.VISIBLE);
				}				
			}

			@Override
			protected List<SloNoviceArticle> doInBackground(Void... params) {

				SlovenskeNoviceRss sloRss = new SlovenskeNoviceRss(mApplication);
				List<SloNoviceArticle> list = sloRss.download();	
				// Runs on the background thread and replaces downloadedFileInfo before
				// onPostExecute reads it through ShowContent.
				getAllArticleFiles(list);
				return null;

			}

			@Override
			protected void onPostExecute(List<SloNoviceArticle> res) {
				super.onPostExecute(res);
				if(displayProgress){
					loadingScreen.setVisibility(View.GONE);
				}
				// Runs even if the cached view is already up, swapping its adapter for one over
				// the pruned list.
				ShowContent();
			}
		}.execute();

	}

	protected RelativeLayout loadingScreen;	
	protected ViewPager mViewPager;
	protected ViewPagerAdaper mViewPagerAdapter;
	protected ArrayList<SloNoviceDownloadedFileInfo> downloadedFileInfo;

	/**
	 * Orders file infos by ascending id: ids 7 and 3 compare as 1, putting 7 after 3.
	 */
	public class DownloadInfoComparator implements
	Comparator<SloNoviceDownloadedFileInfo> {
		@Override
		public int compare(SloNoviceDownloadedFileInfo lhs,
				SloNoviceDownloadedFileInfo rhs) {
			return (lhs.getId() > rhs.getId()) ? 1 : (lhs.getId() == rhs.getId()) ? 0
					: -1;
		}
	}

	/**
	 * Scans the content directory for names that start with "1" and end with "1.html", the
	 * portrait article files named 1_<id>_1.html, and takes the id from between the first two
	 * underscores. Files whose id is in articles are kept. The others are deleted together with
	 * their landscape twin 1_<id>_2.html. A placeholder with id 0 then goes to index 0 for the
	 * section page.
	 */
	private void getAllArticleFiles(List<SloNoviceArticle> articles) {

		ArrayList<SloNoviceDownloadedFileInfo> downloadedFileInfoTemp = new ArrayList<SloNoviceDownloadedFileInfo>();
		File parentDir = new File(mApplication.getRssContentDirectory() + File.separator + "content");
		if (parentDir.exists()) {
			File[] files = parentDir.listFiles();
			Log.e("", "files " + files.length);

			for (File file : files) {
				if (file.getName().startsWith("1")
						&& file.getName().endsWith("1.html")) {
					// For "1_42_1.html" parts is ["1", "42", "1.html"], so parts[1] is "42".
					String[] parts = file.getName().split("_");
					downloadedFileInfoTemp.add(new SloNoviceDownloadedFileInfo(
							file, file.getName(), file.getAbsolutePath(),
							parts[1]));
				}
			}
			Log.e("", "downloadedFileInfoTemp "
					+ downloadedFileInfoTemp.size());
		}
		downloadedFileInfo = new ArrayList<SloNoviceDownloadedFileInfo>();

		for (int i = 0; i < downloadedFileInfoTemp.size(); i++) {
			SloNoviceDownloadedFileInfo fileInfo = downloadedFileInfoTemp.get(i);
			if (findFileId(fileInfo, articles)) {
				downloadedFileInfo.add(fileInfo);
			} else{
				// Both orientation variants are removed, so a stale id leaves no file for either
				// layout.
				fileInfo.getFile().delete();
				File file = new File(mContentPath + File.separator + "content"
						+ File.separator + "1_" + fileInfo.getId() + "_2.html");
				file.delete();
			}
		}
		Log.e("", "downloadedFileInfo " + downloadedFileInfo.size());

		// Index 0 is reserved for the section page; instantiateItem and onBackPressed depend on
		// it.
		downloadedFileInfo.add(0, new SloNoviceDownloadedFileInfo(null, "0", "0",
				"0"));
	}

	/**
	 * Same scan as the overload above, but it keeps every matching file because no feed has been
	 * fetched yet.
	 */
	private void getAllArticleFiles() {

		downloadedFileInfo = new ArrayList<SloNoviceDownloadedFileInfo>();
		File parentDir = new File(mApplication.getRssContentDirectory() + File.separator + "content");
		if (parentDir.exists()) {
			File[] files = parentDir.listFiles();
			Log.e("", "files " + files.length);

			for (File file : files) {
				if (file.getName().startsWith("1")
						&& file.getName().endsWith("1.html")) {
					String[] parts = file.getName().split("_");
					downloadedFileInfo.add(new SloNoviceDownloadedFileInfo(
							file, file.getName(), file.getAbsolutePath(),
							parts[1]));
				}
			}
			Log.e("", "downloadedFileInfo "
					+ downloadedFileInfo.size());
		}
		Log.e("", "downloadedFileInfo " + downloadedFileInfo.size());

		downloadedFileInfo.add(0, new SloNoviceDownloadedFileInfo(null, "0", "0",
				"0"));
	}

	/**
	 * Linear search for an article with the file's id. It returns false when the list is empty or
	 * when the loop throws, for example on a null list, and the caller then deletes the file.
	 */
	private boolean findFileId(SloNoviceDownloadedFileInfo fileInfo,
			List<SloNoviceArticle> download) {
		try {
			for (int j = 0; j < download.size(); j++) {
				SloNoviceArticle article = download.get(j);
				if (fileInfo.getId() == article.getId())
					return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.onStartSession(this);
		// Starts a timed reading event tagged as the live issue with id 0; onStop ends it by the
		// same event name.
		Map<String, String> issueParams = new HashMap<String, String>();
		issueParams.put("Issue_type", "live");
		issueParams.put("Issue_id", String.valueOf(0));
		issueParams.put("Issue_name", "live");
		FlurryHelper.logEvent("Reading_issue_event", issueParams, true);

	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryHelper.endTimedEvent("Reading_issue_event");
		FlurryHelper.onEndSession(this);
	}

	/**
	 * Moves the pager to the page whose file id matches. If ids repeat, the last match wins; an
	 * unknown id leaves the page unchanged.
	 */
	private void displayArticle(int id) {
		for (int i = 0; i < downloadedFileInfo.size(); i++) {
			if (downloadedFileInfo.get(i).getId() == id) {
				mViewPager.setCurrentItem(i);
			}
		}
	}

	protected static final int CONTENT_LEVEL_SECTIONS = 0;
	protected static final int CONTENT_LEVEL_ARTICLES = 1;
	protected static final int CONTENT_LEVEL_GALLERY = 2;	

	/**
	 * Maps 0° and 180° to portrait and both quarter turns to landscape, as for a device whose
	 * natural orientation is portrait.
	 */
	protected int rotationToOrientation(int rotation) {
		switch(rotation) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			return Configuration.ORIENTATION_PORTRAIT;
		default:
			return Configuration.ORIENTATION_LANDSCAPE;
		}
	}

	/**
	 * Returns the content file path for a given index
	 * 
	 * @param idx
	 * @param contentLevel
	 * @return
	 */
	protected String getWebContentFile(int idx, int contentLevel) {
		Log.d(TAG, "getWebContent: " + idx + ", " + contentLevel);

		// idx -1 selects the section file and any other value is used as an article id;
		// contentLevel is only logged.
		return (idx == -1) ? getSectionFileName() : getArticleFileName(idx);
	}

	@Override
	public void onBackPressed() {
		// Back first returns to the section page at index 0 and leaves the activity only from
		// there.
		if (mViewPager.getCurrentItem() != 0) {
			mViewPager.setCurrentItem(0);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Builds one WebView per page from the list of file infos. getItemPosition returns
	 * POSITION_NONE, so notifyDataSetChanged destroys and rebuilds every page.
	 */
	private class ViewPagerAdaper extends PagerAdapter{

		List<SloNoviceDownloadedFileInfo> downloadedFileInfo;
		Context ctx;

		public ViewPagerAdaper(List<SloNoviceDownloadedFileInfo> downloadedFileInfo, Context ctx)  {
			this.downloadedFileInfo = downloadedFileInfo;
			this.ctx = ctx;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return downloadedFileInfo.size();
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.i("instantiateItem", "instantiateItem " + position);
			// Each page gets its own bridge instance, so the click debounce applies per page.
			JsInterface jsInterface = new JsInterface();
			SloNoviceDownloadedFileInfo downloadInfo = downloadedFileInfo.get(position);
			// Template directory used as the base URL, so relative references in loaded HTML
			// resolve against it.
			String baseUrl = "file://" + mContentPath + File.separator + "templates" + File.separator;
			WebView webView = new WebView(ctx);
			webView.getSettings().setLightTouchEnabled(false);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					Log.d(TAG, cm.message());
					return true;
				}
			});
			webView.addJavascriptInterface(jsInterface, "Delo");
			// Position 0 is the placeholder and shows the section file; other positions load the
			// entry's article file for the current orientation.
			if(position == 0){
				webView.loadDataWithBaseURL(baseUrl, getSectionFileName(), "text/html", "UTF-8", null);
				webView.loadUrl("file://" + getSectionFileName());
			}else{
				webView.loadUrl("file://" + getWebContentFile(downloadInfo.getId(), CONTENT_LEVEL_ARTICLES));				
			}
			container.addView(webView);
			return webView;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forces every page to rebuild, so each reloads the file named for the new orientation.
		mViewPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * 
	 * Creates section file name with all issue sections
	 * 
	 * @return
	 */
	private String getSectionFileName() {
		// For content path P in portrait this yields P/content/0_-1_1.html.
		StringBuilder sb = new StringBuilder();

		// Compile filename
		sb.append(mContentPath).append(File.separator)
		.append("content").append(File.separator)
		.append("0_").append(-1).append("_").append(getscrOrientation()).append(".html");
		return sb.toString();
	}

	private String getArticleFileName(int articleIdx) {
		// Article 42 in landscape gives P/content/1_42_2.html.
		StringBuilder sb = new StringBuilder();

		// Compile filename
		sb.append(mContentPath).append(File.separator).append("content")
		.append(File.separator).append("1_").append(articleIdx).append("_").append(getscrOrientation())
		.append(".html");

		return sb.toString();
	}

	/**
	 * Decides by display size rather than by rotation: width less than or equal to height counts
	 * as portrait, so a square display is portrait.
	 */
	public int getscrOrientation() {
		int orientation = Configuration.ORIENTATION_PORTRAIT;
		Display display = getWindowManager().getDefaultDisplay();
		display.getOrientation();
		// Determine the orientation by comparing the screen width and height
		if (display.getWidth() <= display.getHeight()) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		return orientation;// return value 1 is portrait and 2 is Landscape Mode
	}
}
