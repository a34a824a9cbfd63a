/*
 * Turns one downloaded issue's database records into static HTML pages and a navigation file.
 * parse runs _load, creates the content folder, renders section pages, renders article and gallery
 * pages, then saves nav.dat. Each step is skipped once mError is set, so a failure anywhere makes
 * parse return false. _load fills the shared lists and id-keyed maps that the later steps only
 * read, including a cover section with id 0 whose articles are the front page. DeloTemplateParser
 * produces the page markup, and each page is written to a file named by getFileName.
 */
package com.zalnevia.helpers;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.zalnevia.R;
import com.zalnevia.base.SiblingArticleInfo;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DArticle;
import com.zalnevia.database.entities.DArticleCategory;
import com.zalnevia.database.entities.DArticleImage;
import com.zalnevia.database.entities.DArticleParagraph;
import com.zalnevia.database.entities.DIssue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds HTML pages for an issue from the database: two per section, article and gallery image,
 * one per orientation (portrait, landscape). Also writes the navigation data file. parse() reports
 * success.
 */
public class DeloContentParser {

	private final static String TAG = DeloContentParser.class.getName();
	
	public final static int CONTENT_TYPE_SECTIONS = 0;
	public final static int CONTENT_TYPE_ARTICLES = 1;
	public final static int CONTENT_TYPE_GALLERY = 2;
	
	/**
	 * If fewer articles than this have a first-page position, _load fills the front page up to
	 * this count.
	 */
	protected final static int MIN_NUM_FRONT_PAGE_ARTICLES = 6;
	
	protected int mIssueId;
	protected String mContentPath; // path to the folder the issue was downloaded to
	protected String mParsedPath; // path to the folder where the html files for this issue are placed
	/**
	 * Set by any failing step; once it is true, parse skips every later step.
	 */
	protected boolean mError;
	protected DatabaseHelper mDb;
	protected Resources mResources;
	
	protected DIssue mIssue;
	protected List<DArticle> mArticles;
	protected List<DArticleImage> mArticleImages;
	protected List<DArticleCategory> mSections;
	/**
	 * Articles per section id; key 0 is the cover section, which holds the front-page articles.
	 */
	protected SparseArray<List<DArticle>> mSectionArticlesMap;
	/**
	 * This map and the paragraph map below are keyed by article id.
	 */
	protected SparseArray<List<DArticleImage>> mArticleImagesMap;
	protected SparseArray<List<DArticleParagraph>> mArticleParagraphsMap;
	
	public DeloContentParser(int issueId, Resources res, String contentPath, DatabaseHelper db) {
		mIssueId = issueId;
		mResources = res;
		mContentPath = contentPath;
		mDb = db;
		mError = false;
	}
	
	public boolean parse() {
		
		// load data
		_load();
		
		// create folder for parsed content
		if (!mError) {
			// mParsedPath is set only here, after a successful load. getFilePath relies on it, so
			// no page can be written before this step.
			mParsedPath = mContentPath +  File.separator + "content";
			File parsedDir = new File(mParsedPath);
			if (!parsedDir.exists()) {
				parsedDir.mkdirs();
			}
		}

		// parse sections
		if (!mError) {
			_parseSections();
		}
		
		// parse articles
		if (!mError) {
			_parseArticles();
		}
		
		// save navigation data
		if (!mError && !_saveNavigationData()) {
			Log.e(TAG, "parse error - error saving nav data");
			mError = true;
		}
		
		return !mError;
	}
	
	protected void _parseSections() {
		try {
			// mSections includes the cover section added in _load, so the cover also gets its
			// pages, with id 0. Any exception stops the loop with mError set and leaves the files
			// already written in place.
			for (DArticleCategory section : mSections) {
				int sectionId = section.getId();
				StringBuilder form = new DeloTemplateParser(sectionId, mSections, mSectionArticlesMap, mArticleImagesMap, mContentPath).parse(Configuration.ORIENTATION_PORTRAIT);
				Misc.writeStringBuilderToFile(form,  new File(getFilePath(CONTENT_TYPE_SECTIONS, sectionId, Configuration.ORIENTATION_PORTRAIT)));
				form = new DeloTemplateParser(sectionId, mSections, mSectionArticlesMap, mArticleImagesMap, mContentPath).parse(Configuration.ORIENTATION_LANDSCAPE);
				Misc.writeStringBuilderToFile(form,  new File(getFilePath(CONTENT_TYPE_SECTIONS, sectionId, Configuration.ORIENTATION_LANDSCAPE)));
			}			
		} catch (Exception e) {
			mError = true;
			Log.e(TAG, "_parseSections exception", e);
		}
	}
	
	protected void _parseArticles() {
		try {
			DArticle prevArticle = null;
			DArticle nextArticle = null;
			SiblingArticleInfo prevArticleInfo = null;
			SiblingArticleInfo nextArticleInfo = null;
			// position of the sibling article within its section, shared by previous and next lookups
			int siblingPosition = 0;
			int numArticles = mArticles.size();
			// Previous and next are neighbours in mArticles order, which can cross section
			// boundaries. Each sibling's position and count refer to its own section.
			for (int c=0; c<numArticles; c++) {
				// nextArticle from the previous pass is the same element as mArticles.get(c), so
				// it is reused instead of looked up again.
				DArticle a = nextArticle==null ? mArticles.get(c) : nextArticle;
				int aid = a.getId(); 
				nextArticle = (c==numArticles-1) ? null : mArticles.get(c+1);
				
				if (prevArticle != null) {
					// A sibling whose category is null or absent from mSections leads to an
					// exception that ends the whole pass with mError set.
					DArticleCategory cat = getSection(prevArticle.getCategory().getId());
					List<DArticle> articlesInSection = mSectionArticlesMap.get(cat.getId());
					int numArticlesInSection = articlesInSection.size();
					int prevAid = prevArticle.getId();
					for (int cc=0; cc<numArticlesInSection; cc++) {
						if (articlesInSection.get(cc).getId() == prevAid) {
							// Positions are 1-based: a sibling that is third in a five-article
							// section gives position 3 with a count of 5.
							siblingPosition = cc+1;
							break;
						}
					}	
					prevArticleInfo = new SiblingArticleInfo(prevArticle, Misc.capitalizeFirstLetter(cat.getCategory()), siblingPosition, numArticlesInSection);
				} 
				if (nextArticle != null) {
					DArticleCategory cat = getSection(nextArticle.getCategory().getId());
					List<DArticle> articlesInSection = mSectionArticlesMap.get(cat.getId());
					int numArticlesInSection = articlesInSection.size();
					int nextAid = nextArticle.getId();
					for (int cc=0; cc<numArticlesInSection; cc++) {
						if (articlesInSection.get(cc).getId() == nextAid) {
							siblingPosition = cc+1;
							break;
						}
					}	
					nextArticleInfo = new SiblingArticleInfo(nextArticle, Misc.capitalizeFirstLetter(cat.getCategory()), siblingPosition, numArticlesInSection);
				} else {
					nextArticleInfo = null;
				}

				StringBuilder form = new DeloTemplateParser(a, mArticleParagraphsMap.get(aid, null), mArticleImagesMap, prevArticleInfo, nextArticleInfo, mContentPath).parse(Configuration.ORIENTATION_PORTRAIT);
				Misc.writeStringBuilderToFile(form, new File(getFilePath(CONTENT_TYPE_ARTICLES, aid, Configuration.ORIENTATION_PORTRAIT)));
				form = new DeloTemplateParser(a, mArticleParagraphsMap.get(aid, null), mArticleImagesMap, prevArticleInfo, nextArticleInfo, mContentPath).parse(Configuration.ORIENTATION_LANDSCAPE);
				Misc.writeStringBuilderToFile(form, new File(getFilePath(CONTENT_TYPE_ARTICLES, aid, Configuration.ORIENTATION_LANDSCAPE)));
				prevArticle = a;
				
				List<DArticleImage> aimgList = mArticleImagesMap.get(aid, null);
				if (aimgList != null) {
					// Gallery pages number images from 1 within their article, for example 1 of 4
					// up to 4 of 4, and the files are named by image id.
					int position=1;
					int count = aimgList.size();
					for (DArticleImage img : aimgList) {
						form = new DeloTemplateParser(img, mContentPath, mResources, position, count).parse(Configuration.ORIENTATION_PORTRAIT);
						Misc.writeStringBuilderToFile(form, new File(getFilePath(CONTENT_TYPE_GALLERY, img.getId(), Configuration.ORIENTATION_PORTRAIT)));
						form = new DeloTemplateParser(img, mContentPath, mResources, position, count).parse(Configuration.ORIENTATION_LANDSCAPE);
						Misc.writeStringBuilderToFile(form, new File(getFilePath(CONTENT_TYPE_GALLERY, img.getId(), Configuration.ORIENTATION_LANDSCAPE)));
						position++;
					}
				}	
			}
		} catch (Exception e) {
			mError = true;
			Log.e(TAG, "_parseArticles exception", e);
		}
	}
	
	protected DArticleCategory getSection(int id) {
		// Linear search; returns null for an unknown id or when the sections are not loaded.
		if (mSections != null && !mSections.isEmpty()) {
			for (DArticleCategory s : mSections) {
				if (s.getId() == id) {
					return s;
				}
			}
		}
		return null;
	}
	
	protected boolean _saveNavigationData() {
		ContentNavigationData cnd = new ContentNavigationData();
		cnd.sections = new ArrayList<SectionInfo>();
		cnd.articles = new ArrayList<ArticleInfo>();
		cnd.images = new ArrayList<ImageInfo>();
		// The cover section is listed, but the id check skips its articles, so front-page articles
		// appear only under their own section.
		for (DArticleCategory c : mSections) {
			cnd.sections.add(new SectionInfo(c));
			if (c.getId() > 0) {
				String catname = c.getCategory();
				// A section with no entry in the map yields an empty list here and adds no
				// articles.
				for (DArticle a : mSectionArticlesMap.get(c.getId(), new ArrayList<DArticle>())) {
					cnd.articles.add(new ArticleInfo(a, catname, false, false));
					List<DArticleImage> images = mArticleImagesMap.get(a.getId(), null);
					if (images != null) {
						for (DArticleImage i : images) {
							cnd.images.add(new ImageInfo(i));
						}
					}
					// Only the first article of each section carries the section name, which
					// getFormattedTitle then shows as a heading for that entry alone.
					catname = null;
				}
			}
		}
		
		// nav.dat goes into the issue folder itself, not the content subfolder that holds the
		// pages.
		return cnd.save(new File(mContentPath + File.separator + "nav.dat"));
	}
	
	protected void _load() {
		try {
			// load the issue
			mIssue = mDb.getIssue(Integer.toString(mIssueId), true);
			if (mIssue == null) {
				Log.e(TAG, "parse error - invalid issue id: " + mIssueId);
				mError = true;
				return;
			}
			
			// load sections
			mSections = mDb.getArticleCategories(mIssue);
			if (mSections.isEmpty()) {
				Log.e(TAG, "parse error - no sections");
				mError = true;
				return;
			}
			
			// add cover to sections
			DArticleCategory cover = new DArticleCategory(null, 0, mResources.getString(R.string.cover_page_section_title), "cover.html", 0);
			cover.setId(0);
			mSections.add(0, cover);
			
			// load articles
			mArticles = mDb.getArticles(mIssue);
			if (mArticles.isEmpty()) {
				Log.e(TAG, "parse error - no articles");
				mError = true;
				return;
			}
			// pair articlees with sections
			mSectionArticlesMap = new SparseArray<List<DArticle>>();
			List<Integer> articleIds = new ArrayList<Integer>();
			for (DArticle a : mArticles) {
				// A first-page position strictly between 0 and Integer.MAX_VALUE puts the article
				// on the cover section as well as in its own section.
				if (a.getFirstPagePosition() > 0 && a.getFirstPagePosition() < Integer.MAX_VALUE) {
					List<DArticle> articlesInSection = mSectionArticlesMap.get(0, null);
					if (articlesInSection == null) {
						articlesInSection = new ArrayList<DArticle>();
						mSectionArticlesMap.put(0, articlesInSection);
					}
					articlesInSection.add(a);
				}
				int catId;
				try {
					catId = a.getCategory().getId();
				} catch (NullPointerException e) {
					// Articles without a category are left out of section grouping and out of
					// articleIds, so no images are loaded for them. A front-page article without a
					// category still stays on the cover.
					continue;
				}
				List<DArticle> articlesInSection = mSectionArticlesMap.get(catId, null);
				if (articlesInSection == null) {
					articlesInSection = new ArrayList<DArticle>();
					mSectionArticlesMap.put(catId, articlesInSection);
				}
				articlesInSection.add(a);
				articleIds.add(a.getId());
			}
			
			// sort
			for (int c=0; c<mSectionArticlesMap.size(); c++) {
				// Any cover list present at this point is sorted too, and it is sorted again by
				// the first-page comparator afterwards.
				Collections.sort(mSectionArticlesMap.valueAt(c), new DArticle.CategoryComparator());
			}
			
			// find first page articles on the first page
			List<DArticle> frontPageArticles = mSectionArticlesMap.get(0, null);
			if (frontPageArticles == null) {
				frontPageArticles = new ArrayList<DArticle>();
				mSectionArticlesMap.put(0, frontPageArticles);
			}
			
			// find firstpage-ones
			int numArticlesOnFirstPage = frontPageArticles.size();
			// Example: with 4 front-page articles whose highest getPosition value is 9, the next
			// two articles in mArticles order that are not yet on the page get first-page
			// positions 10 and 11.
			if (numArticlesOnFirstPage < MIN_NUM_FRONT_PAGE_ARTICLES) {
				// find max position on 1st page
				int maxFirstPagePosition = 0;
				SparseBooleanArray articleOnFirstPageMap = new SparseBooleanArray();
				for (DArticle a : frontPageArticles) {
					int aid = a.getId();
					articleOnFirstPageMap.put(aid, true);
					maxFirstPagePosition = Math.max(maxFirstPagePosition, a.getPosition());
				}
				
				// add more articles to 1st page - up to MIN_NUM_FRONT_PAGE_ARTICLES
				for (DArticle a : mArticles) {
					int aid = a.getId();
					// The map keeps an article that is already on the front page from being added
					// twice.
					if (articleOnFirstPageMap.get(aid, false) == false) {
						a.setFirstPagePosition(++maxFirstPagePosition);
						frontPageArticles.add(a);
						articleOnFirstPageMap.put(aid, true);
						numArticlesOnFirstPage++;
						if (numArticlesOnFirstPage >= MIN_NUM_FRONT_PAGE_ARTICLES) {
							break;
						}
					}
				}
			}
			
			// sort 1st page articles
			Collections.sort(mSectionArticlesMap.get(0, new ArrayList<DArticle>()), new DArticle.FirstPageComparator());
			
			// load images
			mArticleImagesMap = mDb.getArticlesImages(articleIds);
			
			// load paragraphs
			mArticleParagraphsMap = mDb.getArticlesParagraphs(mArticles);
			
			// collect all images
			mArticleImages = new ArrayList<DArticleImage>();
			// Images are gathered in mArticles order. Articles left out of articleIds have no
			// entry and add nothing.
			for (DArticle a : mArticles) {
				List<DArticleImage> imgList = mArticleImagesMap.get(a.getId(), null);
				if (imgList != null) {
					mArticleImages.addAll(imgList);
				}
			}
			
		} catch (Exception e) {
			// Any exception while loading, such as a null list returned by the database, marks the
			// parse as failed.
			mError = true;
			Log.e(TAG, "_load exception", e);
		}
	}
	
	protected String getFilePath(int type, int id, int orientation) {
		// Valid only after parse has set mParsedPath.
		return mParsedPath + File.separator + getFileName(type, id, orientation);
	}
	
	/**
	 * Public and static, so a file name can be built without a parser instance from a
	 * CONTENT_TYPE_ value, an id and a Configuration orientation constant.
	 */
	public static String getFileName(int type, int id, int orientation) {
		// For example, type 1, id 42, orientation 2 gives "1_42_2.html".
		return Integer.toString(type) + "_" + Integer.toString(id) + "_" + Integer.toString(orientation) + ".html";
	}
}
