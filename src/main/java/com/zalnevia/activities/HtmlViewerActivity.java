/*
 * Shows one downloaded issue as HTML pages in a ViewPager: section pages, article pages and, for
 * one article at a time, its image pages. Articles from a separately stored RSS navigation file
 * are merged in, and copies of the front page's articles are placed first. onCreate loads the
 * issue and navigation data into mSections, mArticles and mImages, then reloadViews shows the
 * place named by mContentLevel and mCurrentIdx. That pair is shared state that every display
 * method, the page listener and back handling read and update. Sections and articles use three
 * reusable web view containers that the page listener rotates after a swipe reaches an edge page.
 * Images use a gallery adapter that replaces the three-page adapter until restoreViewPager
 * restores it, and page links call back through a JavaScript interface.
 */
package com.zalnevia.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.base.HtmlScrollingAndClickingHistory;
import com.zalnevia.base.TDate;
import com.zalnevia.base.WebViewJsInterface;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.download.DeloRss;
import com.zalnevia.helpers.ArticleInfo;
import com.zalnevia.helpers.ContentNavigationData;
import com.zalnevia.helpers.ImageInfo;
import com.zalnevia.helpers.Misc;
import com.zalnevia.helpers.SectionInfo;
import com.zalnevia.layouts.MyWebView;
import com.zalnevia.layouts.WebViewContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for clicks on both header lists; onItemClick tells them apart by comparing the parent
 * view with mTocList and mSectionList.
 */
@SuppressLint("DefaultLocale")
public class HtmlViewerActivity extends OrmLiteBaseActivity<DatabaseHelper> implements AdapterView.OnItemClickListener {
	private static final String TAG = HtmlViewerActivity.class.getName();

	// startup parameters
	public static final String ISSUE_ID_KEY = "issue_id";
	public static final int RSS_ID_KEY = -1234;

	// Viewer state magic numbers
	protected static final int CONTENT_LEVEL_SECTIONS = 0;
	protected static final int CONTENT_LEVEL_ARTICLES = 1;
	protected static final int CONTENT_LEVEL_GALLERY = 2;

	// issue identifiers
	protected int mIssueId;
	protected DIssue issue;

	// content data/layout
	protected ViewPager mViewPager;
	protected List<SectionInfo> mSections;
	/**
	 * These are lists owned by the activity. The RSS entries and front-page copies added to them
	 * leave the lists inside mCnd unchanged, which lets reloadRss rebuild from mCnd.
	 */
	protected List<ArticleInfo> mArticles;
	protected List<ImageInfo> mImages;
	/**
	 * Issue directory. Issue pages are read from its content subfolder, and its templates
	 * subfolder is the base URL for every web view.
	 */
	protected String mContentPath;
	/**
	 * Folder for the pages of items whose section id is -1, which are the RSS items.
	 */
	protected String mRssContentPath;

	// content navigation data
	protected ContentNavigationData mCnd;

	// user interface
	protected ListView mSectionList;
	protected ListView mTocList;
	protected TextView mHeaderSectionTitle;

	// true when the phone layout is used
	protected boolean mIsMobile = false;

	// application (for some global resources)
	protected ZalneviaApplication mApplication;

	// web view for showing content
	protected WebViewContainer[] mWebViewContainers;

	// scrolling
	protected PageChangeListener mOnPageChangeListener;

	/**
	 * Fixed three-page adapter in which page n is always mWebViewContainers[n]. This lets
	 * displaySection, displayArticle and the page listener treat pager positions and container
	 * indexes as the same numbers.
	 */
	protected ViewPagerAdaper mViewPagerAdapter;

	// viewer state
	protected File mViewerStateFile;
	/**
	 * Chooses which list mCurrentIdx indexes: mSections at level 0, mArticles at level 1, mImages
	 * at level 2. Sections are looked up by id elsewhere, but the current place is always stored
	 * as an index.
	 */
	protected int mContentLevel = CONTENT_LEVEL_SECTIONS;
	protected int mCurrentIdx = 0;

	/**
	 * Stack of (content level, index) pairs pushed by taps and swipes and popped by onBackPressed.
	 * Entries that are restored from it are not pushed again.
	 */
	protected ArrayList<HtmlScrollingAndClickingHistory> scrollingAndClickingHistory;
	/**
	 * Images of the article shown before the gallery opened, in mImages order. This list backs the
	 * gallery adapter.
	 */
	ArrayList<ImageInfo> currentSelectedArticleMatchingImages;
	/**
	 * Index in mArticles of the last article shown. displayGallery uses it to pick the images to
	 * page through, because at gallery level mCurrentIdx indexes mImages instead.
	 */
	protected int currentSelectedArticle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An id of 0 is both the default when the extra is missing and a value that closes the
		// activity at once.
		mIssueId = getIntent().getIntExtra(ISSUE_ID_KEY, 0);
		if (mIssueId == 0) {
			finish();
			return;
		}
		scrollingAndClickingHistory = new ArrayList<HtmlScrollingAndClickingHistory>();
		setContentView(R.layout.activity_webviewer);

		mApplication = (ZalneviaApplication) getApplication();
		// mIsMobile becomes true when the inflated layout has no logo_mobile view. It only sets
		// how wide the header lists are.
		mIsMobile = findViewById(R.id.logo_mobile) == null;

		mContentPath = mApplication.getContentDirectory(mIssueId, true);
		mRssContentPath = mApplication.getRssContentDirectory() + File.separator + "content";
		mViewerStateFile = new File(mContentPath + File.separator + "vstate.dat");

		setContentView(R.layout.activity_webviewer);
		mViewPager = (ViewPager) findViewById(R.id.html_view_pager_content);

		View backBtn = findViewById(R.id.back_btn);
		if (backBtn != null) {
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HtmlViewerActivity.this.onBackPressed();
				}
			});
		}
		View frontPageBtn = findViewById(R.id.btnNaslovnica);
		if (frontPageBtn != null) {
			frontPageBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		mSectionList = (ListView) findViewById(R.id.section_list);
		mTocList = (ListView) findViewById(R.id.toc_list);

		mHeaderSectionTitle= (TextView) findViewById(R.id.header_section_txt);

		LayoutInflater layoutInflater = getLayoutInflater();
		JsInterface jsInterface = new JsInterface();
		// Relative URLs in every loaded page resolve against the issue's templates folder.
		String baseUrl = "file://" + mContentPath + File.separator + "templates" + File.separator;

		// All three containers share one JsInterface, so its 500 ms click guard spans every page.
		mWebViewContainers = new WebViewContainer[3];
		for (int n = 0; n < 3; n++) {
			mWebViewContainers[n] = (WebViewContainer) layoutInflater.inflate(R.layout.adapter_single_item, null);
			mWebViewContainers[n].initWebView(jsInterface, baseUrl);
		}

		mViewPagerAdapter = new ViewPagerAdaper();
		mViewPager.setAdapter(mViewPagerAdapter);

		try {
			// get file
			issue = getHelper().getIssue(Integer.toString(mIssueId), true);
			// Without a database record for the issue there is no header date and no title for
			// analytics, so the viewer closes.
			if (issue == null) {
				finish();
				return;
			}
			else {
				// set issue date in header
				setHeaderTitle(Misc.formatDeloDateHtmlHeader(TDate.parseDate(issue.getPublishDate())));
			}

		} catch (Exception e) {
			Log.e(TAG, "get issue exception", e);
			e.printStackTrace();
			finish();
			return;
		}


		////////////////////
		// load sections
		////////////////////
		File navFile = new File(mContentPath + File.separator + "nav.dat");
		// The issue's own navigation data must hold at least one section, because reloadViews
		// falls back to section 0 whenever anything else fails.
		mCnd = ContentNavigationData.load(navFile);
		if (mCnd == null || mCnd.sections == null || mCnd.sections.isEmpty()) {
			finish();
			return;
		}

		// mSections keeps mCnd's list itself, while articles and images are copied into new lists.
		mSections = mCnd.sections;
		mArticles = new ArrayList<ArticleInfo>();
		mArticles.addAll(mCnd.articles);
		mImages = new ArrayList<ImageInfo>();
		mImages.addAll(mCnd.images);


		boolean reloadRss = false;

		// RSS navigation data is optional. If the file is missing, only the issue's items are
		// shown and a download is queued.
		File cndFile = mApplication.getRssContentNavigationDataPath();
		if (cndFile.exists()) {
			// if file is more than 1 hour old - refresh, but in all cases, display the content
			long now = (new Date()).getTime();
			// RSS_RELOAD_TIME_MILIS is one hour. Stale or unreadable RSS data is still shown, and the
			// refresh starts after the views are built.
			if ((now - cndFile.lastModified()) >= ZalneviaApplication.RSS_RELOAD_TIME_MILIS) {
				reloadRss = true;
			}

			// A file that exists but cannot be loaded also triggers a download. Its items are left
			// out until the download finishes.
			ContentNavigationData cnd = ContentNavigationData.load(cndFile);
			if (cnd == null) {
				reloadRss = true;
			}
			else {
				if (cnd.articles != null && !cnd.articles.isEmpty()) {
					List<ArticleInfo> rssArticles = cnd.articles;
					// Only the first RSS article gets a section title, so the TOC shows one
					// heading above the whole RSS block.
					rssArticles.get(0).setSection("S spleta");
					mArticles.addAll(rssArticles);
				}
				if (cnd.images != null && !cnd.images.isEmpty()) {
					mImages.addAll(cnd.images);
				}
			}
		}
		else {
			reloadRss = true;
		}

		// This runs after the RSS items are appended, so front-page ids are matched against issue
		// and RSS articles alike.
		addFrontPageArticles();


		mSectionList.setAdapter( new ArrayAdapter<SectionInfo>(this, R.layout.section_dropdown_item, mSections));
		mSectionList.setOnItemClickListener(this);
		setHeaderNavWidth();
		// Tapping the section title toggles the section list and always hides the TOC, so at most
		// one dropdown is open.
		mHeaderSectionTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTocList.setVisibility(View.GONE);
				mSectionList.setVisibility(mSectionList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});



		// The TOC adapter wraps mArticles itself, so TOC positions are indexes into mArticles.
		mTocList.setAdapter(new TocAdapter(this, R.layout.section_list_item, mArticles));
		mTocList.setOnItemClickListener(this);

		// Toggles the TOC and always hides the section list, the mirror of the section title's
		// handler.
		View tocShow = findViewById(R.id.toc_header_show_btn);
		tocShow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSectionList.setVisibility(View.GONE);
				mTocList.setVisibility(mTocList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		// The listener must exist before reloadViews, because the display methods call
		// setIgnorePageChanged on it.
		initScroller();
		// The first screen is section 0 at level 0, and no history entry is skipped, so history
		// starts with (0, 0).
		reloadViews(false);

		// The download starts only after the first screen is built, so stale or missing RSS data
		// never delays the issue's own pages.
		if (reloadRss) {
			reloadRss();
		}
	}

	/** Puts copies of the front page's articles first in mArticles, under one "Naslovnica" heading. */
	private void addFrontPageArticles() {
		try{
			//Add naslovnica articles
			//Get IDs of articles from naslovnica.html
			List<Integer> ids = Misc.getArticlesFromNaslovnca(this, this.getSectionFileName(0));
			List<ArticleInfo> naslovnicaArticles = new ArrayList<ArticleInfo>();

			// Copies follow the front page's id order. An id that matches several entries in
			// mArticles yields one copy per match.
			for (int id : ids) {
				for(ArticleInfo article :  mArticles){
					if(article.id == id){
						naslovnicaArticles.add(new ArticleInfo(article));
					}
				}
			}

			// Only the first copy carries a section title, so the TOC shows a single heading over
			// the whole block.
			for (int i=0;i<naslovnicaArticles.size();i++) {
				ArticleInfo article = naslovnicaArticles.get(i);
				if ( i==0)
					article.setSection("Naslovnica");
				else
					article.setSection(null);
			}

			// Inserting at the start shifts every other index. getArticle and getArticleIdx scan
			// from index 0, so for an id on the front page they return its copy. If anything above
			// throws, mArticles is left as it was.
			mArticles.addAll(0,naslovnicaArticles);
			//End of naslovnica parse
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void reloadRss() {
		// A positive value means the lock was granted. With 0 or less, no download starts and the
		// call does nothing.
		final long lock = mApplication.getRssDownloadLock();
		if (lock > 0) {
			try {
				new AsyncTask<Void, Void, ContentNavigationData>() {
					@Override
					protected ContentNavigationData doInBackground(Void...params) {
						try {
							// delo rss
							DeloRss ds = new DeloRss("delo_slovenskenovice", mApplication, getHelper());
							// The result of download only decides whether any articles arrived.
							// The data that is kept comes from parseRssArticles.
							ContentNavigationData cnd = ds.download();
							if (cnd == null || cnd.articles == null || cnd.articles.isEmpty()) {
								return null;
							}
							cnd = DeloRss.parseRssArticles(mIssueId, mApplication, getHelper());
							// Saving the file resets its modification time, which onCreate
							// compares against the one-hour reload interval.
							cnd.save(mApplication.getRssContentNavigationDataPath());
							return cnd;
						} catch( Exception e ) {
							Log.e(TAG, "reload rss exception", e);
						} finally {
							// The lock is released on every path that reaches the background work,
							// whether it succeeds, fails or finds nothing.
							mApplication.releaseRssDownloadLock(lock);
						}
						return null;
					}
					@Override
					protected void onPostExecute(ContentNavigationData cnd) {
						// Runs on the UI thread after the background work, so the lists the pager
						// and the TOC read are replaced here, and each web view reloads the files
						// now on disk.
						if (cnd != null) {
							// The rebuilt lists hold the front-page copies, the issue items, then
							// the RSS items under their heading, as onCreate builds them.
							// mImages is replaced only when the RSS data has images.
							mArticles = new ArrayList<ArticleInfo>();
							// Rebuilt from mCnd's own lists, which onCreate never altered, so no
							// RSS item or front-page copy from before is carried over.
							mArticles.addAll(mCnd.articles);
							mArticles.addAll(cnd.articles);

							if (cnd.images != null && !cnd.images.isEmpty()) {
								mImages = new ArrayList<ImageInfo>();
								mImages.addAll(mCnd.images);
								mImages.addAll(cnd.images);
							}

							if (!cnd.articles.isEmpty()) {
								cnd.articles.get(0).setSection("S spleta");
							}
							addFrontPageArticles();
						}
						// Pages are reloaded even when no new data arrived, which also refreshes
						// any page that shows RSS content.
						for (WebViewContainer wvc : mWebViewContainers) {
							wvc.reload();
						}
					}
				}.execute();
			} catch (Exception e) {
				// If the task could not be started, its finally block never runs, so the lock is
				// released here instead.
				mApplication.releaseRssDownloadLock(lock);
			}
		}
	}

	protected void setHeaderNavWidth() {
		// The dropdowns take half the screen width on the phone layout and a third otherwise. For
		// example, 1080 px wide gives 540 px or 360 px.
		int headerNavWidth = Math.round(mApplication.getScreenWidth() / (mIsMobile ? 2.0f: 3.0f));

		View tocView = findViewById(R.id.toc_container);
		ViewGroup.LayoutParams layoutParams = tocView.getLayoutParams();
		layoutParams.width = headerNavWidth;
		tocView.setLayoutParams(layoutParams);
		tocView.setVisibility(View.VISIBLE);

		layoutParams = mSectionList.getLayoutParams();
		layoutParams.width = headerNavWidth;
		mSectionList.setLayoutParams(layoutParams);

		layoutParams = mTocList.getLayoutParams();
		layoutParams.width = headerNavWidth;
		mTocList.setLayoutParams(layoutParams);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Page file names include the orientation, so after rotation every page is reloaded from
		// its file for the new orientation.
		setHeaderNavWidth();
		reloadViews(false);
	}

	protected void reloadViews(boolean isRequestFromHistory) {
		// reposition per item id
		try {
			// reload is true in every call below, so the current item is always redrawn, even if
			// it is already on screen.
			switch(mContentLevel) {
			case CONTENT_LEVEL_SECTIONS:
				displaySection( mSections.get(mCurrentIdx).id, true, 0, isRequestFromHistory);
				break;

			case CONTENT_LEVEL_ARTICLES:
				displayArticle(mArticles.get(mCurrentIdx).id, true, 0, findTocArticlePosition(mArticles.get(mCurrentIdx).id), isRequestFromHistory);
				break;

			case CONTENT_LEVEL_GALLERY:
				displayGallery(mImages.get(mCurrentIdx).id, true, isRequestFromHistory);
				break;
			}
		} catch( Exception e) {
			// Any failure, such as an index left out of range by a shorter list, resets to the
			// first section without adding history.
			mCurrentIdx = 0;
			mContentLevel = CONTENT_LEVEL_SECTIONS;
			displaySection( mSections.get(0).id, true, 0, false);
		}
	}

	protected SectionInfo getSection(int sectionId) {
		// Returns the first section with that id, or null when none match or there are no
		// sections.
		if (mSections == null || mSections.isEmpty()) return null;

		for (SectionInfo section : mSections) {
			if (section.id == sectionId)
				return section;
		}
		return null;
	}

	/** RSS articles (section -1) have no section, so the header keeps its title for them. */
	private void setHeaderSectionTitle(ArticleInfo article) {
		// A null article or an id with no matching section leaves the header text unchanged.
		SectionInfo section = article == null ? null : getSection(article.sectionId);
		if (section != null) {
			mHeaderSectionTitle.setText(Misc.capitalizeFirstLetter(section.section));
		}
	}

	protected int getSectionIdx(int sectionId) {
		try {
			// Linear scan. The result is an index into mSections, or -1 if no section has that id.
			for (int idx = 0;idx < mSections.size();idx++) {
				if (mSections.get(idx).id == sectionId) {
					return idx;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getSectionIdx (" + sectionId + ") exception", e);
		}
		return -1;
	}

	protected int getImageIdx(int imageId) {
		// Ids of 0 or less never match an image, so they return -1 without scanning.
		if (imageId <= 0) return -1;

		try {
			for (int idx = 0;idx < mImages.size();idx++) {
				if (mImages.get(idx).id == imageId) {
					return idx;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getImageIdx (" + imageId + ") exception", e);
		}
		return -1;
	}

	protected ArticleInfo getArticle(int articleId) {
		// Returns the first match, which for front-page articles is the copy at the head of the
		// list.
		for (ArticleInfo info : mArticles) {
			if (info.id == articleId)
				return info;
		}
		return null;
	}

	protected int getArticleIdx(int articleId) {
		try {
			for (int idx = 0;idx < mArticles.size();idx++) {
				if (mArticles.get(idx).id == articleId) {
					return idx;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getArticleIdx (" + articleId + ") exception", e);
		}
		return -1;
	}



	protected int getItemId(int idx) {
		return getItemId(idx, mContentLevel);
	}

	protected int getItemId(int idx, int contentLevel) {
		// -2 means idx was outside the chosen list. For sections, that value is still used as the
		// id in the file name that gets built.
		int result = -2;
		try {
			switch( contentLevel ) {
			case CONTENT_LEVEL_SECTIONS:
				result = mSections.get(idx).id;
				break;

			case CONTENT_LEVEL_ARTICLES:
				result = mArticles.get(idx).id;
				break;

			case CONTENT_LEVEL_GALLERY:
				result = mImages.get(idx).id;
				break;

			default:
				throw new RuntimeException( "Invalid content level" );
			}
		} catch(IndexOutOfBoundsException e) {}

		return result;
	}

	protected String getWebContentFile(int idx, int contentLevel) {
		String result = null;
		switch( contentLevel ) {
		case CONTENT_LEVEL_SECTIONS:
			// Sections are named by their id, while articles and images are named by the item at
			// the index.
			result = getSectionFileName(getItemId(idx, CONTENT_LEVEL_SECTIONS));
			break;

		case CONTENT_LEVEL_ARTICLES:
			result = getArticleFileName(idx);
			break;

		case CONTENT_LEVEL_GALLERY:
			result = getImageFileName(idx);
			break;

		default:
			throw new RuntimeException( "Invalid content level" );
		}

		return result;
	}

	protected void setHeaderTitle(String title) {
		TextView header = (TextView) findViewById(R.id.home_text);
		if (header != null) {
			header.setText(title);
		}
	}
	protected void shareArticle(ArticleInfo articleInfo) {
		if (articleInfo != null) {
			// A missing URL, an empty one or the literal text "null" all mean there is nothing to
			// share, so no chooser opens.
			if (articleInfo.url == null || articleInfo.url.length() == 0 || articleInfo.url.equals("null")) {
				//Can't share articles if the url isn't present
				return;
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, articleInfo.title);
			// The shared text is the subtitle and the URL separated by one space; the title goes
			// into the subject.
			intent.putExtra(android.content.Intent.EXTRA_TEXT, articleInfo.subtitle + " " + articleInfo.url);
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.delite_share_article_caption)));
		}
	}
	protected void displayGallery(int imageId, boolean reload, boolean isRequestFromHistory) {
		// get image idx
		int imageIdx = getImageIdx(imageId);
		mSectionList.setVisibility(View.GONE);
		mTocList.setVisibility(View.GONE);

		// nothing?
		if (imageIdx == -1) {
			return;
		}

		// nothing to do?
		if (!reload) {
			// Without reload, asking for the image already current at gallery level does nothing.
			switch(mContentLevel) {
			case CONTENT_LEVEL_GALLERY:
				if (imageIdx == mCurrentIdx) {
					return;
				}
				break;
			}
		}

		mCurrentIdx = imageIdx;
		mContentLevel = CONTENT_LEVEL_GALLERY;


		displayTitle();


		// Only images whose articleId matches the article last shown with displayArticle or a
		// swipe go into the gallery.
		ArticleInfo article = mArticles.get(currentSelectedArticle);
		currentSelectedArticleMatchingImages = new ArrayList<ImageInfo>();
		int currentSelectedImagePosition = 0;
		for(int i = 0; i < mImages.size(); i++) {
			ImageInfo imageInfo = mImages.get(i);
			if(imageInfo.articleId == article.id) {
				currentSelectedArticleMatchingImages.add(imageInfo);
			}
		}
		// Finds where the tapped image sits in the filtered list. If it is missing, the gallery
		// opens on the first image.
		for(int i = 0; i < currentSelectedArticleMatchingImages.size(); i++) {
			ImageInfo imageInfo = currentSelectedArticleMatchingImages.get(i);
			if(imageInfo.id == imageId) {
				currentSelectedImagePosition = i;
			}
		}
		// A fresh adapter is created for every gallery opening; restoreViewPager later swaps the
		// three-page adapter back in.
		GaleryPagerAdapter adapter = new GaleryPagerAdapter(getApplicationContext(), currentSelectedArticleMatchingImages, getLayoutInflater());
		mViewPager.setAdapter(adapter);
		// With the page listener detached, swiping between images leaves mCurrentIdx and the
		// history unchanged.
		mViewPager.setOnPageChangeListener(null);
		mViewPager.setCurrentItem(currentSelectedImagePosition);
	}

	protected void displayArticle(int articleId, boolean reload, int scrollY, int tocPosition, boolean isRequestFromHistory) {
		// An unknown id returns before anything changes, so the dropdowns stay as they were.
		int articleIdx = getArticleIdx(articleId);
		if (articleIdx < 0) {
			return;
		}

		mSectionList.setVisibility(View.GONE);
		mTocList.setVisibility(View.GONE);
		// nothing to do?
		if (!reload) {
			// A request for a neighbour of the current article just moves the pager one page. The
			// page listener then updates mCurrentIdx, the title and the TOC.
			switch(mContentLevel) {
			case CONTENT_LEVEL_ARTICLES:
				if (articleIdx == mCurrentIdx) {
					return;
				}
				else if (articleIdx == (mCurrentIdx-1)) {
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
					return;
				}
				else if (articleIdx == (mCurrentIdx+1)) {
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
					return;
				}
				break;
			}
		}

		// tocPosition is a position in the TOC adapter, which lists mArticles in the same order.
		setSelectedTocArticle(tocPosition);
		this.currentSelectedArticle = articleIdx;
		mCurrentIdx = articleIdx;
		mContentLevel = CONTENT_LEVEL_ARTICLES;
		// Restoring from history must not push the same place again, or back would keep returning
		// to it.
		if (!isRequestFromHistory) {
		scrollingAndClickingHistory.add(new HtmlScrollingAndClickingHistory(mContentLevel, mCurrentIdx));
		}
		displayTitle();
		// reload splash?
		if (articleIdx == 0) {
			// The first article takes page 0 and the next two fill pages 1 and 2, so no page is
			// left of it. With 10 articles, index 0 shows items 0, 1 and 2.
			mWebViewContainers[0].clearView();
			mWebViewContainers[0].setWebContentFile( getWebContentFile(articleIdx, CONTENT_LEVEL_ARTICLES) );
			if (scrollY > 0) {
				mWebViewContainers[0].setWebScrollY( scrollY );
			}

			// setIgnorePageChanged goes before the jump so the listener records the new position
			// instead of counting it as a swipe.
			if (mViewPager.getCurrentItem() != 0) {
				mOnPageChangeListener.setIgnorePageChanged();
				mViewPager.setCurrentItem( 0, false );
			}
			mWebViewContainers[1].setWebContentFile( getWebContentFile(articleIdx+1, CONTENT_LEVEL_ARTICLES) );
			mWebViewContainers[2].setWebContentFile( getWebContentFile(articleIdx+2, CONTENT_LEVEL_ARTICLES) );
		}
		else if (articleIdx >= (mArticles.size()-1)) {
			// The last article takes page 2 with its two predecessors to its left. With 10
			// articles, index 9 fills pages 0 to 2 with items 7, 8 and 9.
			mWebViewContainers[2].clearView();
			mWebViewContainers[2].setWebContentFile( getWebContentFile(articleIdx, CONTENT_LEVEL_ARTICLES) );
			if (scrollY > 0) {
				mWebViewContainers[2].setWebScrollY( scrollY );
			}

			if (mViewPager.getCurrentItem() != 2) {
				mOnPageChangeListener.setIgnorePageChanged();
				mViewPager.setCurrentItem( 2, false );
			}
			mWebViewContainers[1].setWebContentFile( getWebContentFile(articleIdx-1, CONTENT_LEVEL_ARTICLES) );
			mWebViewContainers[0].setWebContentFile( getWebContentFile(articleIdx-2, CONTENT_LEVEL_ARTICLES) );
		}
		else {
			// Any other article sits on the middle page with a neighbour on each side. Index 4
			// fills pages 0 to 2 with items 3, 4 and 5.
			mWebViewContainers[1].clearView();
			mWebViewContainers[1].setWebContentFile( getWebContentFile(articleIdx, CONTENT_LEVEL_ARTICLES) );
			if (scrollY > 0) {
				mWebViewContainers[1].setWebScrollY( scrollY );
			}

			if (mViewPager.getCurrentItem() != 1) {
				mOnPageChangeListener.setIgnorePageChanged();
				mViewPager.setCurrentItem( 1, false );
			}
			mWebViewContainers[2].setWebContentFile( getWebContentFile(articleIdx+1, CONTENT_LEVEL_ARTICLES) );
			mWebViewContainers[0].setWebContentFile( getWebContentFile(articleIdx-1, CONTENT_LEVEL_ARTICLES) );
		}


	}

	protected void displaySection(int sectionId, boolean reload, int scrollY, boolean isRequestFromHistory) {
		int sectionIdx = getSectionIdx(sectionId);
		mSectionList.setVisibility(View.GONE);
		mTocList.setVisibility(View.GONE);
		// nothing?
		if (sectionIdx < 0) {
			return;
		}

		// prev/next move only :)
		if (!reload & (mContentLevel == CONTENT_LEVEL_SECTIONS)) {
			// Same shortcuts as displayArticle. An adjacent section is reached with an animated
			// one-page move, and the listener updates the index.
			if (sectionIdx == mCurrentIdx) {
				return;
			}
			else if (sectionIdx == (mCurrentIdx-1)) {
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
				return;
			}
			else if (sectionIdx == (mCurrentIdx+1)) {
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
				return;
			}
		}
		// Entering a section clears every article highlight in the TOC.
		resetTocListview();
		mCurrentIdx = sectionIdx;
		mContentLevel = CONTENT_LEVEL_SECTIONS;
		if (!isRequestFromHistory) {
		scrollingAndClickingHistory.add(new HtmlScrollingAndClickingHistory(mContentLevel, mCurrentIdx));
		}
		// Scrolls the TOC to that section's heading; see setSelectedTocSection.
		setSelectedTocSection(mCurrentIdx);
		displayTitle();
		// reload splash?
		if (sectionIdx == 0) {
			mWebViewContainers[0].clearView();
			mWebViewContainers[0].setWebContentFile( getWebContentFile(sectionIdx, CONTENT_LEVEL_SECTIONS) );
			if (scrollY > 0) {
				mWebViewContainers[0].setWebScrollY( scrollY );
			}

			if (mViewPager.getCurrentItem() != 0) {
				mOnPageChangeListener.setIgnorePageChanged();
				mViewPager.setCurrentItem( 0, false );
			}
			mWebViewContainers[1].setWebContentFile( getWebContentFile(sectionIdx+1, CONTENT_LEVEL_SECTIONS) );
			mWebViewContainers[2].setWebContentFile( getWebContentFile(sectionIdx+2, CONTENT_LEVEL_SECTIONS) );
		}
		else if (sectionIdx >= (mSections.size()-1)) {
			mWebViewContainers[2].clearView();
			mWebViewContainers[2].setWebContentFile( getWebContentFile(sectionIdx, CONTENT_LEVEL_SECTIONS) );
			if (scrollY > 0) {
				mWebViewContainers[2].setWebScrollY( scrollY );
			}

			if (mViewPager.getCurrentItem() != 2) {
				mOnPageChangeListener.setIgnorePageChanged();
				mViewPager.setCurrentItem( 2, false );
			}
			mWebViewContainers[1].setWebContentFile( getWebContentFile(sectionIdx-1, CONTENT_LEVEL_SECTIONS) );
			mWebViewContainers[0].setWebContentFile( getWebContentFile(sectionIdx-2, CONTENT_LEVEL_SECTIONS) );
		}
		else {
			mWebViewContainers[1].clearView();
			mWebViewContainers[1].setWebContentFile( getWebContentFile(sectionIdx, CONTENT_LEVEL_SECTIONS) );
			if (scrollY > 0) {
				mWebViewContainers[1].setWebScrollY( scrollY );
			}

			if (mViewPager.getCurrentItem() != 1) {
				mOnPageChangeListener.setIgnorePageChanged();
				mViewPager.setCurrentItem( 1, false );
			}
			mWebViewContainers[2].setWebContentFile( getWebContentFile(sectionIdx+1, CONTENT_LEVEL_SECTIONS) );
			mWebViewContainers[0].setWebContentFile( getWebContentFile(sectionIdx-1, CONTENT_LEVEL_SECTIONS) );
		}


	}


	private String getSectionFileName(final int sectionId) {
		// Builds <base>/0_<id>_<orientation>.html, where orientation is the platform constant (1
		// for portrait, 2 for landscape). Section 3 in portrait becomes .../content/0_3_1.html
		// under the issue directory.
		StringBuilder fileName = new StringBuilder(sectionId == -1 ? mRssContentPath : mContentPath + File.separatorChar + "content" )
		.append(File.separatorChar)
		.append("0_")
		.append(sectionId)
		.append("_")
		.append(getscrOrientation())
		.append(".html");

		return fileName.toString();
	}

	private String getArticleFileName(final int articleIdx) {
		ArticleInfo articleInfo = mArticles.get(articleIdx);

		// Same pattern with prefix 1_ and the article id. The RSS folder is used when the
		// article's section id is -1.
		StringBuilder fileName = new StringBuilder(articleInfo.sectionId == -1 ? mRssContentPath : mContentPath + File.separatorChar + "content" )
		.append(File.separatorChar)
		.append("1_")
		.append(articleInfo.id)
		.append("_")
		.append(getscrOrientation())
		.append(".html");

		return fileName.toString();
	}

	private String getImageFileName(final int imageIdx) {
		ImageInfo imageInfo = mImages.get(imageIdx);

		// Image pages use prefix 2_. The folder follows the owning article's section, so that
		// article must be in mArticles.
		StringBuilder fileName = new StringBuilder(getArticle(imageInfo.articleId).sectionId == -1 ? mRssContentPath : mContentPath + File.separatorChar + "content" )
		.append(File.separatorChar)
		.append("2_")
		.append(imageInfo.id)
		.append("_")
		.append(getscrOrientation())
		.append(".html");

		return fileName.toString();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both dropdowns close and the pager is restored before anything moves, because the
		// gallery may have replaced its adapter.
		mSectionList.setVisibility(View.GONE);
		mTocList.setVisibility(View.GONE);
		restoreViewPager();
		if (parent == mTocList) {
			// The clicked position is also used as the TOC highlight position.
			displayArticle(((ArticleInfo)mTocList.getAdapter().getItem(position)).id, false, 0, position, false);
		}
		else if (parent == mSectionList) {
			displaySection(((SectionInfo)mSectionList.getAdapter().getItem(position)).id, false, 0, false);
		}
	}

	/**
	 * Puts the three-page adapter and page listener back in place, as they must be before
	 * displayArticle or displaySection moves pages. setAdapter puts the pager on page 0, so only
	 * the gallery's adapter is replaced.
	 */
	private void restoreViewPager() {
		// setAdapter is skipped when the adapter is already in place, which avoids resetting the
		// pager to page 0.
		if (mViewPager.getAdapter() != mViewPagerAdapter) {
			mViewPager.setAdapter(mViewPagerAdapter);
		}
		if(mOnPageChangeListener == null) {
			initScroller();
		}else {
			mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		}
	}

	//Highlights the selected article in the top navigation dropdown
	//Parameters:
	//int position - article position in mArticles
	private void setSelectedTocArticle(int position) {
		// Only the article at the given position is flagged as selected; every other one is
		// cleared.
		for(int i=0;i<this.mArticles.size();i++) {
			try {
				if (i == position)
					((ArticleInfo)mTocList.getAdapter().getItem(i)).setSelected(true);
				else
					((ArticleInfo)mTocList.getAdapter().getItem(i)).setSelected(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A new adapter makes the list redraw with the new colours before it scrolls to the
		// highlighted row.
		mTocList.setAdapter(new TocAdapter(this, R.layout.section_list_item, mArticles));
		mTocList.setSelection(position);
	}

	//Returns position in list for article id, used for selection
	//Parameters:
	//int id - article id
	private int findTocArticlePosition(int id) {
		// Returns the first TOC position with that id, or 0 if none match, so an unknown id
		// highlights the first row.
		for(int i=0;i<this.mArticles.size();i++) {
			if (((ArticleInfo)mTocList.getAdapter().getItem(i)).id == id) {
				return i;
			}
		}
		return 0;
	}

	//Reset the top navigation dropdown highlighting
	private void resetTocListview() {
		// Clears the selected flag on every TOC entry.
		for(int i=0;i<this.mArticles.size();i++) {
			try {
				((ArticleInfo)mTocList.getAdapter().getItem(i)).setSelected(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mTocList.setAdapter(new TocAdapter(this, R.layout.section_list_item, mArticles));
	}

	private void initScroller() {
		mOnPageChangeListener = new PageChangeListener() {
			private final String TAG = PageChangeListener.class.getName();
			// Set to -1 or 1 during a swipe to ask for a container rotation once scrolling stops;
			// 0 means the pages stay where they are.
			private int mShiftContent = 0;
			// Makes the next page selection, caused by code and not a swipe, only record the
			// position.
			private boolean mIgnorePageChanged = false;
			// Pager position last seen, compared with each new one to tell a left move from a
			// right one.
			private int mPagePosition = 0;

			//Called when user swipes and switches article from the currently selected article
			//Parameters:
			//int position - newly selected page of the view pager
			@Override
			public void onPageSelected(int position) {
				// At gallery level, page changes leave the index untouched.
				if( mContentLevel != CONTENT_LEVEL_GALLERY ) {
					if (mIgnorePageChanged) {
						mPagePosition = position;
						mIgnorePageChanged = false;
						return;
					}

					// Only a one-page step is expected: the index moves by one in the direction of
					// the swipe.
					if ( mPagePosition > position ) {
						// left
						mCurrentIdx--;

						// Rotation is requested only when the left page is reached and items
						// remain further left. At index 0, the pager stays on page 0, which
						// matches the layout displayArticle uses for the first item.
						if( mCurrentIdx > 0 ) {
							if (position == 0) mShiftContent = -1;
						}
					} else if ( mPagePosition < position ) {
						// right
						mCurrentIdx++;

						// The mirror case: after reaching page 2, rotation happens only if items
						// remain to the right. The last item stays on page 2.
						int maxIdx = getMaxIdx();
						if( mCurrentIdx < maxIdx ) {
							if (position == 2) mShiftContent = 1;
						}
					}
				}
				// Kept in step with every page change, so a later gallery opening uses the article
				// that was swiped to.
				currentSelectedArticle = mCurrentIdx;
				displayTitle();
				mPagePosition = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			//Called when user swipe ends - after user swipes and new article is visible
			//Parameters:
			//arg state - 0 means swipe ended
			@Override
			public void onPageScrollStateChanged(int state) {
				// Rotation waits for the idle state so the web views do not change while a swipe
				// is still in progress.
				if ((state == ViewPager.SCROLL_STATE_IDLE) ) {
					// re-position content
					if( mShiftContent == -1 ) {
						// Container 0's web view, which already shows the new current item, moves
						// into container 1. The view handed back goes into container 2, and the
						// one container 2 hands back goes into container 0, where it loads the
						// item before the current one. Only that page has to load.
						MyWebView wv = mWebViewContainers[1].replaceWebView(mWebViewContainers[0].removeWebView());

						// move views
						mIgnorePageChanged = true;
						// The jump to page 1 is flagged so that onPageSelected records the
						// position without counting a second swipe.
						mViewPager.setCurrentItem(1, false);

						mWebViewContainers[0].setWebView( mWebViewContainers[2].replaceWebView(wv) );
						mWebViewContainers[0].setWebContentFile( getWebContentFile(mCurrentIdx-1, mContentLevel) );
					} else if( mShiftContent == 1 ) {
						// The mirror of the left case: container 2's view moves to the middle, and
						// container 2 ends up loading the item after the current one.
						MyWebView wv = mWebViewContainers[1].replaceWebView(mWebViewContainers[2].removeWebView());

						// move views
						mIgnorePageChanged = true;
						mViewPager.setCurrentItem(1, false);

						mWebViewContainers[2].setWebView( mWebViewContainers[0].replaceWebView(wv) );
						mWebViewContainers[2].setWebContentFile( getWebContentFile(mCurrentIdx+1, mContentLevel) );
					}

					mShiftContent = 0;
				}
				//Also set selected item in top navigation to the current selected article
				try {
					if(mContentLevel == CONTENT_LEVEL_ARTICLES) {
						setSelectedTocArticle(findTocArticlePosition(mArticles.get(mCurrentIdx).id));	
					}else if (mContentLevel == CONTENT_LEVEL_SECTIONS) {
						setSelectedTocSection(mCurrentIdx);
					}
					// A swipe is recorded only when the index differs from the newest entry. The
					// level is not compared.
					if(scrollingAndClickingHistory.size() - 1 >= 0) {
						if(scrollingAndClickingHistory.get(scrollingAndClickingHistory.size() - 1).getCurrentIdx() != mCurrentIdx)
							scrollingAndClickingHistory.add(new HtmlScrollingAndClickingHistory(mContentLevel, mCurrentIdx));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void setIgnorePageChanged() {
				mIgnorePageChanged = true;
			}

			// Last valid index in the list for the current level. For an empty list it is -1, so
			// no right rotation is requested.
			private int getMaxIdx() {
				int idx = 0;
				switch(mContentLevel) {
				case CONTENT_LEVEL_SECTIONS:
					idx = mSections.size()-1;
					break;

				case CONTENT_LEVEL_ARTICLES:
					idx = mArticles.size()-1;
					break;

				case CONTENT_LEVEL_GALLERY:
					idx = mImages.size()-1;
				}
				return idx;
			}
		};

		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
	}

	//Clears the article highlighting and scrolls the top navigation dropdown to the given section
	//Parameters:
	//int sectionIdx - section position in mSections
	private void setSelectedTocSection(int sectionIdx) {
		// Every article highlight is cleared, and the list scrolls to the last entry whose section
		// title matches the section name, ignoring case and surrounding spaces. If none match, it
		// scrolls to position 0.
		SectionInfo secInfo = this.mSections.get(sectionIdx);
		int count = mTocList.getAdapter().getCount();
		int position = 0;

		for (int i = 0; i < count; i++) {
			ArticleInfo artInfo = (ArticleInfo)mTocList.getAdapter().getItem(i); 
			artInfo.setSelected(false);
			if (artInfo.section != null && 
					secInfo.section.trim().equalsIgnoreCase(artInfo.section.trim())) {
				position = i;
			}
		}

		mTocList.setSelection(position);
	}

	@Override
	public void onBackPressed() {
		try {
			// Back leaves the activity only on the first section. Everywhere else it returns to an
			// earlier place from history.
			if ((mCurrentIdx == 0 && mContentLevel == CONTENT_LEVEL_SECTIONS)) {
				super.onBackPressed();	
			}else {
				restoreViewPager();

				// History entries are (level, index) pairs. The top entries that are the place on
				// screen are dropped first. For example, after opening section 2 and then article 5,
				// history ends (0,2),(1,5): back drops (1,5) and restores section 2.
				int top = scrollingAndClickingHistory.size() - 1;
				while (top >= 0 && scrollingAndClickingHistory.get(top).getContentLevel() == mContentLevel
						&& scrollingAndClickingHistory.get(top).getCurrentIdx() == mCurrentIdx) {
					scrollingAndClickingHistory.remove(top--);
				}
				if(scrollingAndClickingHistory.size() > 0)
				{
					HtmlScrollingAndClickingHistory pointInHistory = scrollingAndClickingHistory.remove(scrollingAndClickingHistory.size() - 1);
					mCurrentIdx = pointInHistory.getCurrentIdx();
					mContentLevel = pointInHistory.getContentLevel();
					// reloadViews with true shows the restored place without adding it to history
					// again.
					reloadViews(true);
				}
				else{
					super.onBackPressed();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			super.onBackPressed();

		}
	}

	//Display the name of the current section in the top menu
	private void displayTitle() {
		if (mHeaderSectionTitle != null) {
			switch(mContentLevel) {
			case CONTENT_LEVEL_SECTIONS:
				try {
					mHeaderSectionTitle.setText(Misc.capitalizeFirstLetter(mSections.get(mCurrentIdx).section));
				} catch (IndexOutOfBoundsException e) {}
				break;

			case CONTENT_LEVEL_ARTICLES:
				try {
					setHeaderSectionTitle(mArticles.get(mCurrentIdx));
				} catch (IndexOutOfBoundsException e) {}
				break;

			case CONTENT_LEVEL_GALLERY:
				try {
					setHeaderSectionTitle(getArticle(mImages.get(mCurrentIdx).articleId));
				} catch (IndexOutOfBoundsException e) {}
				break;
			}
		}
	}

	protected class TocAdapter extends ArrayAdapter<ArticleInfo> {
		public TocAdapter(Context context, int resource, List<ArticleInfo> objects) {
			super(context, resource, objects);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ArticleInfo ai = getItem(position);

			TextView v;
			// A recycled row is reused only when it is a TextView; otherwise a new row is
			// inflated.
			if (convertView != null && convertView instanceof TextView) {
				v = (TextView)convertView;
			}
			else {
				v = (TextView)getLayoutInflater().inflate(R.layout.section_list_item, parent, false);
			}

			v.setText(ai.getFormattedTitle());

			// The selected flag lives on the ArticleInfo objects themselves. setSelectedTocArticle
			// sets it, and resetTocListview and setSelectedTocSection clear it.
			if (ai.getSelected()) {
				v.setTextColor(HtmlViewerActivity.this.getResources().getColor(R.color.delite_nav_list_text_active));
			} else {
				v.setTextColor(HtmlViewerActivity.this.getResources().getColor(R.color.teritary_text));
			}
			
			return v;
		}
	}

	private class JsInterface implements WebViewJsInterface {
		private final String TAG = JsInterface.class.getName();

		/**
		 * Time of the last accepted click in milliseconds. It starts at 0, so the first click
		 * always passes.
		 */
		private long mClickTst = 0;

		private int parseId(String rel) {
			// Keeps only digits and minus signs, then parses. "article_42" becomes 42, and
			// "section-1" becomes -1.
			return Integer.parseInt(rel.replaceAll("[^\\d\\-]+", ""));
		}
		
		@Override
		@JavascriptInterface
		public void handleClick(String rel) {
			long tst = (new Date()).getTime();
			// Clicks within 500 ms of the last accepted one are dropped, whichever page sent them.
			if ((tst - mClickTst) < 500) return;
			mClickTst = tst;
			
			if(rel.startsWith("share")) {
				// Page links call this method on a thread that is not the UI thread, so views are
				// touched only inside runOnUiThread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							shareArticle(mArticles.get(mCurrentIdx));
						}catch(Exception e) {
							Log.e(TAG, "shareArticle exception", e);
						}
					}
				});
			}

			// A rel of just "share" has no digits, so after posting the share the method returns
			// here. The refresh link carries no id, so it skips the parse and reaches its branch.
			final int id;
			try {
				id = rel.startsWith("rss_refresh") ? 0 : parseId(rel);
			}
			catch( Exception e ) {
				Log.e(TAG, "handleClick exception", e);
				return;
			}

			if (rel.startsWith("section")) {
				try {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// With reload false, a link to the current section does nothing, and a
							// link to an adjacent one only moves the pager.
							displaySection(id, false, 0, false);
						}
					});
				}
				catch( Exception e ) {
					Log.e(TAG, "displaySection exception", e);
				}
			}
			else if (rel.startsWith("article")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							displayArticle(id, false, 0, findTocArticlePosition(id), false);
						}
						catch( Exception e ) {
							Log.e(TAG, "displayArticle exception", e);
						}



					}
				});
			}
			else if (rel.startsWith("image")) {
				// Image links work only while an article is shown, because the gallery is built
				// from the current article's images.
				if (mContentLevel == CONTENT_LEVEL_ARTICLES) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								displayGallery(id, false, false);
							}
							catch( Exception e ) {
								Log.e(TAG, "displayGallery exception", e);
							}
						}
					});
				}
			}
			else if (rel.startsWith("rss_refresh")) {
				// reloadRss returns at once when another download already holds the lock.
				reloadRss();
			}
		}
	}

	private class ViewPagerAdaper extends PagerAdapter {

		@Override
		public int getItemPosition(Object object) {
			// Reporting POSITION_NONE for every page makes the pager rebuild all three pages
			// whenever the adapter data is reported as changed.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The container is detached from the pager so that instantiateItem can add the same
			// object again later.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The three containers are created once and reused; only their web views and files
			// change.
			container.addView(mWebViewContainers[position]);
			return mWebViewContainers[position];
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}


	public class GaleryPagerAdapter extends PagerAdapter {
		protected String LOG_TAG = "GaleryPagerAdapter";
		protected ArrayList<ImageInfo> images;

		protected Context context;
		protected LayoutInflater layoutInflater;

		public GaleryPagerAdapter(Context context, ArrayList<ImageInfo> currentSelectedArticleMatchingImages, LayoutInflater layoutInflater) {
			this.images = currentSelectedArticleMatchingImages;
			this.context = context;
			this.layoutInflater = layoutInflater;
		}

		@Override
		public int getCount() {
			// One page per image of the selected article; an empty list gives an empty gallery.
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each gallery page gets its own web view and JsInterface, so click timing on these
			// pages is tracked separately from the three article pages.
			JsInterface jsInterface = new JsInterface();
			String baseUrl = "file://" + mContentPath + File.separator + "templates" + File.separator;

			WebViewContainer view = (WebViewContainer) layoutInflater.inflate(R.layout.adapter_single_item, null);
			view.initWebView(jsInterface, baseUrl);

			ImageInfo image = images.get(position);
			// Converts the image id back into an index in mImages, which getWebContentFile needs
			// for gallery pages.
			int imageIdx = getImageIdx(image.id);
			view.setWebContentFile(getWebContentFile(imageIdx, CONTENT_LEVEL_GALLERY) );

			container.addView(view);
			return view;
		}
	}

	private interface PageChangeListener extends ViewPager.OnPageChangeListener {
		void setIgnorePageChanged();
	}


	@Override
	protected void onStart() {
		super.onStart();

		try {
			// Logs a timed reading event for this issue. onStop ends it.
			FlurryHelper.onStartSession(this);

			Map<String, String> issueParams = new HashMap<String, String>();
			issueParams.put("Issue_type", "html");
			issueParams.put("Issue_id", String.valueOf(mIssueId));
			issueParams.put("Issue_name", issue.getTitle());
			FlurryHelper.logEvent("Reading_issue_event", issueParams, true);
		}
		catch (Exception e) {
			// If the issue is null or anything above throws, the session is started again and the
			// event is logged with fixed values instead.
			e.printStackTrace();
			FlurryHelper.onStartSession(this);

			Map<String, String> issueParams = new HashMap<String, String>();
			issueParams.put("Issue_type", "live");
			issueParams.put("Issue_id", "0");
			issueParams.put("Issue_name", "live");
			FlurryHelper.logEvent("Reading_issue_event", issueParams, true);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Closes the timed event opened in onStart, then the analytics session.
		FlurryHelper.endTimedEvent("Reading_issue_event");
		FlurryHelper.onEndSession(this);
	}

	//Orientations;
	public int getscrOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		display.getOrientation();
		int orientation;
		// Orientation comes from the display size alone, so a square display counts as portrait.
		if(display.getWidth() <= display.getHeight()){
			orientation = Configuration.ORIENTATION_PORTRAIT;
		}else { 
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		return orientation;
	} 

	public static class SectionsComparator implements Comparator<SectionInfo> {
		@Override
		public int compare(SectionInfo o1, SectionInfo o2) {
			int result = 0;
			// Sorts sections by ascending position. Equal positions compare as 0, and any
			// exception, such as from a null argument, also gives 0.
			try {
				if (o1.position > o2.position) {
					result = 1;
				}
				else if (o1.position < o2.position) {
					result = -1;
				}
			}
			catch( Exception e ) {}
			return result;
		}
	}
}
