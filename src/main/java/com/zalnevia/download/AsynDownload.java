/*
 * Downloads one issue into its content directory, records it in the database and reports progress
 * through the application's progress dispatcher. start() runs on the caller's thread: it clears
 * the directory, inserts the issue row and the table of contents, then takes one of two paths. For
 * HTML issues it fetches a single zip package, unpacks it, rewrites its CSS, imports the articles
 * JSON and makes image thumbnails. For PDF issues it queues every page for three download threads,
 * which hand finished files to one thumbnail thread that renders page thumbnails and inserts page
 * rows. Every loop polls a shared cancel flag guarded by mCancelCallLock, and mPagesInserted
 * decides the outcome.
 */
package com.zalnevia.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.base.Issue;
import com.zalnevia.base.Page;
import com.zalnevia.base.TocArticle;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DArticle;
import com.zalnevia.database.entities.DArticleCategory;
import com.zalnevia.database.entities.DArticleImage;
import com.zalnevia.database.entities.DArticleParagraph;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPage;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.database.entities.DThumb;
import com.zalnevia.database.entities.DToc;
import com.zalnevia.helpers.DeloContentParser;
import com.zalnevia.helpers.Misc;
import com.zalnevia.pdfviewer.PDFRenderer;
import com.zalnevia.pdfviewer.PDFSecurity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance handles one issue download: start() does all the work and returns only when the
 * issue is finished, failed or canceled. cancel() and isDownloading() go through mCancelCallLock,
 * so another thread can call them while start() runs.
 */
public class AsynDownload {
	
	private static final String TAG = AsynDownload.class.getName();
	
	protected static final Pattern REGEXP_IMAGE_FILE = Pattern.compile("\\.(jpe?g)|(png)$", Pattern.CASE_INSENSITIVE);
	/**
	 * Captures the number in front of a vw unit, spaces allowed, so "2.5vw" or "4 vw" yields group
	 * 1 as "2.5" or "4"; processCssFile replaces each whole match.
	 */
	protected static final Pattern REGEXP_CSS_VW = Pattern.compile("([0-9\\.]+) *vw", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Number of PageDownloadThread workers started for a PDF issue; all of them take from the same
	 * mPageDownloadQueue.
	 */
	private static final int ASYN_DOWNLOADS_COUNT = 3;
	private final DownloadInfo mDownloadInfo;
	private final ZalneviaApplication mApp;
	private final DownloadManager mDownloadManager;
	private final boolean mIsHtml;
	private final int mPackageSize;
	private final int mIssueId;
	private final String mDownloadDirectory;
	private DIssue mDIssue;
	DatabaseHelper mDbHelper;
	/**
	 * Success counter checked at the end of start(): the HTML path sets it to 1 when the package
	 * arrives and back to 0 if processing fails, and the PDF path adds one per stored page
	 * thumbnail.
	 */
	private int mPagesInserted;

    List<PageDownloadThread> mPageDownloadThreads;
    /**
     * Pages not yet fetched; download threads remove them from the front under
     * mPageDownloadQueueLock.
     */
    List<PageDownload> mPageDownloadQueue;
    /**
     * Pages already written to disk and waiting for thumbnails, guarded by
     * mPageThumbnailQueueLock, which is also the monitor the thumbnail thread waits on.
     */
    List<PageDownload> mPageThumbnailQueue;
    
    PageThumbnailThread mPageThumbnailThread;
    
    private final Object mCancelCallLock = new Object();
    /**
     * Set by cancel() and read by every loop; start() resets it, so a canceled instance can be
     * started again.
     */
    private boolean mDownloadCanceled = false;
    
    Object mPageDownloadQueueLock = new Object();
    Object mPageThumbnailQueueLock = new Object();
    Object mDownloadProgressLock = new Object();

    /**
     * Progress denominator: two units per PDF page (download plus thumbnail), or twice the package
     * byte length for HTML.
     */
    private long mDownloadOverallProgres;
    /**
     * Last percentage sent to the dispatcher, kept so that repeated values are not sent again.
     */
    private int mDownloadLastProgress;
    /**
     * Units completed so far on the PDF path, incremented under mDownloadProgressLock by both
     * kinds of thread.
     */
    private long mDownloadCurrentProgress;
    
    /**
     * Attempts allowed per page, and per package on the HTML path.
     */
    private static final int MAX_RETRIES = 3;
    private static final int DOWNLOAD_BUFFER_SIZE = 1024 * 50;
    /**
     * A PDF issue is still kept when no more than this many pages are missing; see the check near
     * the end of start().
     */
    private static final int ALLOWED_PAGE_FAILES_COUNT = 5;
    private static final boolean KEEP_JSON_CONTENT_FILE = true;
    
    /**
     * Set only for PDF issues; start() releases it with doneWithRenderer(this) once the download
     * phase has ended.
     */
    private PDFRenderer mPdfRenderer;
    /**
     * Password for the page files, derived from the publication id, the issue id and the issue
     * challenge.
     */
    private String mPdfPassword;

    public AsynDownload(DownloadInfo downloadInfo, ZalneviaApplication application, DownloadManager downloadManager) {
		mDownloadInfo = downloadInfo;
		mIsHtml = downloadInfo.isHtml();
		mPackageSize = downloadInfo.getPackageSize();
		mApp = application;
		mIssueId = downloadInfo.getIssue().getId();
		mDownloadManager = downloadManager;
		mDbHelper = mDownloadManager.getHelper();
		
		// The renderer and the password are needed only to render thumbnails of PDF pages.
		if (!mIsHtml) {
			mPdfRenderer = PDFRenderer.getInstance(application, this);
			mPdfPassword = PDFSecurity.getPassword(mDownloadInfo.getPublicationId(),
            		Integer.toString(mDownloadInfo.getIssue().getId()), 
            		mDownloadInfo.getIssue().getChallenge());
		}
		
		mDownloadOverallProgres = 0;
		mDownloadLastProgress = 0;
		mDownloadCurrentProgress = 0;
		mPagesInserted = 0;
		
		mPageDownloadThreads = new ArrayList<PageDownloadThread>();
		mPageDownloadQueue = new ArrayList<PageDownload>();
		mPageThumbnailQueue = new ArrayList<PageDownload>();
		
		// Content directory for this issue; the HTML flag selects between separate locations for
		// the two kinds of issue.
		mDownloadDirectory = mApp.getContentDirectory(
                Integer.toString(mDownloadInfo.getIssue().getId()), mIsHtml);
		
		mDIssue = null;

    }
    
    /**
     * Runs the whole download synchronously and ends each run by dispatching ERROR, CANCELED or
     * FINISHED, after an initial DOWNLOADING update.
     */
    public void start() {
    	
    	synchronized (mCancelCallLock) {
    		mDownloadCanceled = false;
    	}
    	
    	/*
		 * See if we need to delete files that are already there.
		 */
		File dlDir = new File(mDownloadDirectory);
		// An existing directory is wiped and recreated empty, so files from an earlier attempt are
		// not mixed into this one.
		if (dlDir.exists()) {
			Misc.rmrf(dlDir);
			dlDir.mkdirs();
		}
		
    	mDownloadInfo.setStatus(DownloadInfo.Status.DOWNLOADING);
        mApp.downloadProgressDispatcher.update(mDownloadInfo);
        
        Issue issue = mDownloadInfo.getIssue();

		// Any exception while building or storing the issue and its contents table ends the
		// download with ERROR before anything is fetched.
		try {
			String imageRowUrl = issue.getThumbnail().getRowThumbnailUrl();
			String imageUrl = issue.getThumbnail().getThumbnailUrl(250, 360, false);

			// The issue row is stored first so that later TOC, page and article rows can refer to
			// it; the last argument marks HTML issues with 1.
			mDIssue = new DIssue(
					Integer.toString(issue.getId()),
					issue.getTitle(),
					"",
					issue.getDescription(),
					issue.getAuthor(),
					mDownloadDirectory,
					imageUrl,
					imageRowUrl,
					issue.getDate().toString(),
					issue.getChallenge(),
					new DPublication(mDownloadInfo.getPublicationId(), issue.getPublicationTitile()),
					(mIsHtml)?1:0);

			mDbHelper.insertIssue(mDIssue);

			List<TocArticle> toc = issue.getToc();
			// TOC entries with an empty category inherit the last non-empty one, e.g. "News", "",
			// "" all store "News"; empty entries before the first named category stay empty.
			if (toc != null && toc.size() > 0) {
				String prevCategory = "";
				List<DToc> dToc = new ArrayList<DToc>(toc.size());
				for (TocArticle ta : toc) {
					String category = ta.getCategory();
					if (TextUtils.isEmpty(category)) {
						category = prevCategory;
					} else {
						prevCategory = category;
					}
					dToc.add(new DToc(mDIssue, category, ta.getTitle(), ta.getSubTitle(), "", ta.getPage()));
				}
				
				mDbHelper.insertToc(dToc);
			}
		} catch (Exception e) {
			Log.e("Download", "Error while saving issue to db", e);
			
	    	mDownloadInfo.setStatus(DownloadInfo.Status.ERROR);
	        mApp.downloadProgressDispatcher.update(mDownloadInfo);
	        return;
		}
		
    	//start queue threads
		if (mIsHtml) {
			
			File packageFile = null;
			// Up to MAX_RETRIES attempts; downloadPackage returns null on failure or cancel, and
			// the first file obtained counts as the single inserted unit.
			for (int i = 0; i < MAX_RETRIES; i++) {
				packageFile = downloadPackage(mIssueId, mPackageSize);
				if (packageFile != null) {
					mPagesInserted++;
					break;
				}
			}
			
			// Fixed milestones follow the byte-based progress of the download, which tops out near
			// 50% because its denominator is twice the content length.
			updateNotification(55, mDownloadOverallProgres);
			
			if (packageFile != null) {
				// A failure in unpacking or in parsing resets mPagesInserted to 0, so the final
				// check reports ERROR and deletes the issue.
				if (processContentPackage(packageFile)) {
					updateNotification(75, mDownloadOverallProgres);
					
                    // The zip is no longer needed once unpacked; packageFile still serves below as
                    // a path to its parent directory.
                    packageFile.delete();
					
                    updateNotification(85, mDownloadOverallProgres);

                    DeloContentParser parser = new DeloContentParser(
                            mIssueId, mApp.getResources(),
                            mApp.getContentDirectory(mIssueId, true), mDbHelper);
                    if (parser.parse()) {
                        updateNotification(95, mDownloadOverallProgres);

                        // Thumbnails are made in the images directory that processContentPackage
                        // moved next to package.zip.
                        File thumbsFile = new File(packageFile.getParent() + File.separator + "images");
                        createThumbnails(thumbsFile);

                        updateNotification(100, mDownloadOverallProgres);
                    } else {
                        mPagesInserted = 0;
                    }
				} else {
					mPagesInserted = 0;
				}
			}
		} else {
			
			for (Page p : mDownloadInfo.getIssue().getPages()) {
				// E.g. 10 pages give a denominator of 20, so 5 downloaded pages show 25% and all
				// thumbnails done show 100%.
				mDownloadOverallProgres += 2;	// 1 for downloading, 1 for thumbnail generation
				
				synchronized (mPageDownloadQueueLock) {
					mPageDownloadQueue.add(new PageDownload(p));
				}
			}
			
			// The thumbnail thread exists before the download threads, which notify it.
			mPageThumbnailThread = new PageThumbnailThread(mDIssue);

			// Threads start only after the queue is filled, because a thread that finds the queue
			// empty ends at once.
			for (int i = 0; i < ASYN_DOWNLOADS_COUNT; i++) {
				PageDownloadThread downloadThread = new PageDownloadThread(i);
				mPageDownloadThreads.add(downloadThread);
				downloadThread.start();
			}
			
			mPageThumbnailThread.start();

			try {
				// Joining only the thumbnail thread is enough: it exits once both queues are empty
				// and no download thread is alive, or when the cancel flag is set.
				mPageThumbnailThread.join();
			} catch (InterruptedException e) {}
		}
		
		// Cancel takes priority over any partial result: the issue row and all of its files are
		// removed.
		if (mDownloadCanceled) {
			// If download was canceled delete files and dispatch cancel
			
			mDownloadManager.getHelper().deleteIssue(mDIssue);
			Misc.rmrf(mDownloadDirectory);

	    	mDownloadInfo.setProgress(100);
	    	mDownloadInfo.setStatus(DownloadInfo.Status.CANCELED);
	        mApp.downloadProgressDispatcher.update(mDownloadInfo);
	        
	        if (mPdfRenderer != null) {
	        	mPdfRenderer.doneWithRenderer(this);
	        }
	        return;
		} else {
			try {
				// HTML issues count as a single unit, so they pass only with mPagesInserted of at
				// least 1.
				int pageCount = 1;
				if (!mIsHtml)
					pageCount = mDownloadInfo.getIssue().getPages().size();
				
				// The issue is kept if something was stored and no more than
				// ALLOWED_PAGE_FAILES_COUNT pages are short, e.g. 20 pages need at least 15; for 5
				// pages or fewer any non-zero count is enough.
				if (mPagesInserted > 0 && mPagesInserted >= (pageCount - ALLOWED_PAGE_FAILES_COUNT)) {
					// Save the issue and dispatch success
					
					mDIssue.setDownloaded(true);
					mDownloadManager.getHelper().updateIssue(mDIssue);
				} else {
					// Failed to download to much pages, report and delete all issue files
					mDownloadManager.getHelper().deleteIssue(mDIssue);
					Misc.rmrf(mDownloadDirectory);

			    	mDownloadInfo.setProgress(100);
			    	mDownloadInfo.setStatus(DownloadInfo.Status.ERROR);
			        mApp.downloadProgressDispatcher.update(mDownloadInfo);
			        
			        if (mPdfRenderer != null) {
			        	mPdfRenderer.doneWithRenderer(this);
			        }
			        return;
				}
			} catch (Exception e) {
				// An exception in this check is logged and the code still falls through to
				// FINISHED.
				Log.wtf(TAG, "After download exception", e);
			}

	    	mDownloadInfo.setProgress(100);
	    	mDownloadInfo.setStatus(DownloadInfo.Status.FINISHED);
	        mApp.downloadProgressDispatcher.update(mDownloadInfo);
	        
	        if (mPdfRenderer != null) {
	        	mPdfRenderer.doneWithRenderer(this);
	        }
	        
	        // Ends the timed analytics event for issue downloads; only the success path reaches
	        // it.
	        FlurryHelper.endTimedEvent("Download_issue_event");
		}
    };

    /**
     * Dispatches the given fixed percentage only when it differs from the last value sent, e.g.
     * two calls with 55 produce one update.
     */
    private void updateNotification(int percentage, long totalProgress) {
        /*
         * Lets only update progress if % has changed.
         */
        long currentProgress = percentage;
        if (currentProgress != mDownloadLastProgress) {
        	mDownloadInfo.setProgress((int)currentProgress);
            mApp.downloadProgressDispatcher.update(mDownloadInfo);
            mDownloadLastProgress = (int)currentProgress;
        }
    }
    
    /**
     * Only sets the flag; the download loops, the thumbnail loop and start() poll it and do the
     * cleanup themselves.
     */
    public void cancel(){
    	synchronized (mCancelCallLock) {
    		mDownloadCanceled = true;
    	}
    	if (mPageThumbnailThread != null && mPageThumbnailThread.getState() == Thread.State.WAITING) {
    		synchronized (mPageThumbnailThread) {
    			mPageThumbnailThread.notify();
			}
    	}
    }
    
    /**
     * Reports true unless cancel() has been called since the last start(); finishing a download
     * does not change it.
     */
    public boolean isDownloading(){
		synchronized (mCancelCallLock) {
			return !mDownloadCanceled;
		}
    }
    
    public int getIssueId(){
    	return mIssueId;
    }
    
	public DownloadInfo getDownloadInfo() {
		return mDownloadInfo;
	}
 
    /**
     * Streams the issue package into package.zip in the download directory and returns that file,
     * or returns null if the transfer fails or is canceled mid-stream, so that the caller can
     * retry.
     */
    protected File downloadPackage(int issueId, int packageSize){
    	
    	File outFile;
    	try {
    		
    		ZalneviaDownloadRequest request = new ZalneviaDownloadRequest(mApp, issueId, packageSize);

			InputStream input = new BufferedInputStream(request.connectAndOpenStream(), DOWNLOAD_BUFFER_SIZE);
	        // Doubling the byte count leaves half of the bar for the later processing milestones:
	        // on a first attempt with a 1000-byte package the denominator is 2000, so 500 bytes
	        // read shows 25%.
	        mDownloadOverallProgres += request.getContentLength() * 2;

	        outFile = new File(mDownloadDirectory + "/package.zip");
			
	        outFile.mkdirs();
	        if (outFile.exists()) {
	        	outFile.delete();
		    }
	        outFile.createNewFile();
	        
	        OutputStream output = new FileOutputStream(outFile);

	        byte data[] = new byte[DOWNLOAD_BUFFER_SIZE];
			int count;
			long total = 0;
			
			// The cancel flag is checked once per buffer read, so a cancel takes effect after at
			// most one more read.
			while ((count = input.read(data)) != -1) {
				/*
				 * Allow canceling with back button
				 */
				synchronized (mCancelCallLock) {
					if (mDownloadCanceled){
						output.flush();
						output.close();
						input.close();
						return null;
					}
				}
				
				total += count;

				/*
				 * Update the progress bar
				 */
				int currentProgress = (int) ((total * 100) / mDownloadOverallProgres);
				if (currentProgress != mDownloadLastProgress) {
					mDownloadInfo.setProgress(currentProgress);
					mApp.downloadProgressDispatcher.update(mDownloadInfo);
					mDownloadLastProgress = currentProgress;
				}
				
				output.write(data, 0, count);

			}
			
			output.flush();
			output.close();
            input.close();
	        
	        return outFile;
	        
    	} catch (Exception e) {
    		// Any error, including a failed connection, is logged with the issue id and turned
    		// into null.
    		Log.e(TAG, "DownloadThread - package download failed: " + issueId );
    		return null;
    	}

    }

	/**
	 * Writes a thumb_-prefixed copy next to each image file in the directory, scaled to one third
	 * of the widest screen width; subdirectories are not entered.
	 */
	protected void createThumbnails(File thumbsPath) {

		if (!thumbsPath.exists() || !thumbsPath.isDirectory())
			return;

		// E.g. a maximum screen width of 1080 gives 360; rounding up keeps a width such as 1000
		// from dropping to 333 rather than 334.
		int thumbWidth = (int) Math.ceil(mApp.getMaxScreenWidth() / 3.0f);

		String thumbsPathStr = thumbsPath.getAbsolutePath() + File.separator;

		File[] files = thumbsPath.listFiles();
		for (File bigfile : files) {
			String bigfileName = bigfile.getName();
			// Subdirectories, and files the image pattern does not accept, are skipped.
			if (!bigfile.isFile() || !REGEXP_IMAGE_FILE.matcher(bigfileName).find())
				continue;

			File outfile = createThumbnailFile(thumbsPathStr, bigfileName);

			// Check image size, if it is small enough just copy file
			Bitmap bigBitmap = null;
			try {
				// Decoding can return null or run out of memory; both cases fall back to copying
				// the original unchanged.
				bigBitmap = BitmapFactory.decodeFile(bigfile.getAbsolutePath());
			} catch (OutOfMemoryError e) {
				;
			}

			if (bigBitmap == null) {
				try {
					Misc.copyFile(bigfile, outfile);
				} catch (IOException e) {
					Log.e("THUMBS", "copy thumbnail 1 - io exception", e);
				}
				continue;
			}

			// Images already no wider than the target are copied as they are and never enlarged.
			if (bigBitmap.getWidth() <= thumbWidth) {
				try {
					Misc.copyFile(bigfile, outfile);
				} catch (IOException e) {
					Log.e("THUMBS", "copy thumbnail 2 - io exception", e);
				}
				continue;
			}

			// The height keeps the aspect ratio, e.g. 1200x1600 scaled to 360 wide gives round(360
			// / 0.75) = 480.
			float aspectRatio = (float)bigBitmap.getWidth() / (float)bigBitmap.getHeight();
			Bitmap thumb = Bitmap.createScaledBitmap(bigBitmap, thumbWidth, Math.round(thumbWidth/aspectRatio), true);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(outfile);
				// JPEG names are re-encoded as JPEG at quality 70; anything else is written as
				// PNG, where the quality value has no effect.
				if (Misc.JPEG_IMAGE_FILE.matcher(bigfileName).find())
					thumb.compress(Bitmap.CompressFormat.JPEG, 70, out);
				else
					thumb.compress(Bitmap.CompressFormat.PNG, 70, out);
			} catch (IOException e) {
				Log.e("THUMBS", "createThumbnails - io exception", e);
			} finally {
				try {
					if (out != null) out.close();
				} catch (IOException e) {}
			}
		}

	}

	/**
	 * Compares canonical paths so that ".." segments and symbolic links are resolved before the
	 * prefix test; the appended separator stops a base of /data/12 from accepting
	 * /data/123/page.pdf.
	 */
	private static boolean isInsideDirectory(String baseDir, File file) throws IOException {
		String basePath = new File(baseDir).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Builds <dir>/thumb_<name>, adding a separator only when the directory string lacks one.
	 */
	protected File createThumbnailFile(String thumbsPathStr, String origFileName) {
		return new File(thumbsPathStr + (thumbsPathStr.endsWith(File.separator) ? "" : File.separator)
				+ "thumb_" + origFileName);
	}

    /**
     * Unpacks the package into an unzip folder beside it, requires content.json, images and
     * templates, writes the CSS variants and imports the articles, then moves those three entries
     * up beside the package and deletes the unzip folder. Returns false if any step fails or
     * throws.
     */
    protected boolean processContentPackage(File f) {

    	try {
	        String path = f.getAbsolutePath();
	        String[] pathParts = path.split(File.separator);
	        String directory = Misc.join(pathParts, File.separator, pathParts.length - 1);
	        
	        String unpackDirStr = directory + File.separator + "unzip";
	        File unpackDir = new File(unpackDirStr);
	        if (unpackDir.exists())
	        	Misc.rmrf(unpackDir);
	        unpackDir.mkdirs();
	        
	        updateNotification(60, mDownloadOverallProgres);
	        
	        boolean unzippingSucceded = Misc.unzip(f, unpackDir);
	        
	        if (unzippingSucceded) {
	        	File fContentParent = unpackDir.getParentFile();
	        	String destinationDir = fContentParent.getAbsolutePath();
	        	
	        	/*
				 * files may be contained inside a single subfolder
				 */
				File[] filesInContent = unpackDir.listFiles();
				// Archives that wrap everything in one top-level folder are read from inside that
				// folder instead.
				if(filesInContent.length == 1 && filesInContent[0].isDirectory()){
					filesInContent = filesInContent[0].listFiles();
				}

	        	File jsonFile = null;
	        	File imagesDir = null;
	        	File templatesDir = null;
	        	for (File cf : filesInContent) {
	        		String cfName = cf.getName();
	        		if ("content.json".equals(cfName) && cf.isFile()) {
	        			jsonFile = cf;
	        		} else if (cf.isDirectory()) {
	        			if ("images".equals(cfName)) imagesDir = cf;
	        			else if ("templates".equals(cfName)) templatesDir = cf;
	        		}
	        	}
	        	
	        	updateNotification(65, mDownloadOverallProgres);

	        	// All three entries are required; a package missing any of them fails before any
	        	// article is imported.
	        	if (jsonFile == null || imagesDir == null || templatesDir == null) {
	        		return false;
	        	}
	        	
	        	//make css files
				File cssFile = new File(templatesDir.getAbsolutePath() + File.separator + "css" + File.separator + "style.css");
				processCssFile(cssFile);
				
				// Importing happens before anything is moved; on failure the caller resets
				// mPagesInserted, and the final cleanup in start() removes the directory.
				if (!processArticlesJsonFile(jsonFile)) {
					return false;
				}
				
				// Move content out of the unzip folder
				
	        	File imgDst = new File(destinationDir + File.separator + imagesDir.getName());
	        	// E.g. .../unzip/images, or .../unzip/<folder>/images, becomes .../images, which
	        	// is where start() later looks for thumbnails.
	        	imagesDir.renameTo(imgDst);

	        	File templatesDst = new File(destinationDir + File.separator + templatesDir.getName());
	        	templatesDir.renameTo(templatesDst);

	        	File jsonFileDst = new File(destinationDir + File.separator + jsonFile.getName());
	        	jsonFile.renameTo(jsonFileDst);
	        	
				updateNotification(68, mDownloadOverallProgres);
	        	
				File htmlContentPath = new File(destinationDir + File.separator + "content");
				// The content folder gets the viewer script copied from the app's raw resources.
				htmlContentPath.mkdirs();
				
	        	// Copy htmlviewer.js
	        	Misc.copyResourceToFile(mApp.getResources(), R.raw.htmlviewer, 
	        			new File(htmlContentPath.getAbsolutePath() + File.separator + "htmlviewer.js"));
				
				// Delete unzip folder
                Misc.rmrf(unpackDir);

				// The application's RSS download lock is released here only when a positive value
				// is held.
				long rssLock = mApp.getRssDownloadLock();
				if (rssLock > 0)
					mApp.releaseRssDownloadLock(rssLock);
				
				return true;
	        	
	        } else {
	        	// TODO handle unzip error
	        	Log.e(TAG, "processContentPackage - error unpacking content file: " + path);
	        }
		} catch (Exception e) {
			Log.e(TAG, "processContentPackage exception", e);
		}
    	
        return false;
    }

    /**
     * Produces style-portrait.css and style-landscape.css beside the given stylesheet. Each starts
     * with a rule that clears tap and focus highlight colours, followed by the source CSS with
     * every vw value replaced by the app's calculated font size for that orientation.
     */
    protected void processCssFile(File f) {
    	if (f == null || !f.exists())
    		return;

    	StringBuilder fontPortrait = new StringBuilder("* { -webkit-tap-highlight-color: rgba(255, 255, 255, 0); " +
    			"-webkit-focus-ring-color: rgba(0, 0, 0, 0); }\n");
    	StringBuilder fontLandscape = new StringBuilder("* { -webkit-tap-highlight-color: rgba(255, 255, 255, 0); " +
    			"-webkit-focus-ring-color: rgba(0, 0, 0, 0); }\n");
        
    	try {
			String css = Misc.readFileToString(f);
			
			// lastMatchEnd marks how far the source has been copied; the text between matches is
			// copied once into both builders.
			int lastMatchEnd = 0;
			Matcher m = REGEXP_CSS_VW.matcher(css);
			while (m.find()) {
				int start = m.start();
				// When the previous match failed to parse, start equals lastMatchEnd and nothing
				// is copied here yet.
				if (start > lastMatchEnd) {
					String segment = css.substring(lastMatchEnd, start);
					fontPortrait.append(segment);
					fontLandscape.append(segment);
					lastMatchEnd = start;
				}

				float val;
				try {
					val = Float.parseFloat(m.group(1));
				} catch (Exception e) {
	            	Log.e(TAG, "parsefloat exception (" + m.group(1) + ")", e);
	            	// A number that does not parse, such as "1.2.3", stays in the output as
	            	// written: lastMatchEnd remains at the match start, so the next copied segment
	            	// includes the original text.
	            	continue;
				}
				// The two outputs get the same surrounding text and differ only in these computed
				// sizes.
				fontPortrait.append(ZalneviaApplication.getCalculatedFontSize(mApp, val, true));
				fontLandscape.append(ZalneviaApplication.getCalculatedFontSize(mApp, val, false));
				lastMatchEnd = m.end();

			}
			// Copies the text after the last replaced match, or the whole file when nothing
			// matched.
			if (lastMatchEnd < css.length()) {
				String segment = css.substring(lastMatchEnd, css.length());
				fontPortrait.append(segment);
				fontLandscape.append(segment);
			}
			
			String outDir = f.getParentFile().getAbsolutePath();
			Misc.writeStringBuilderToFile(fontPortrait, new File(outDir + File.separator + "style-portrait.css"));
			Misc.writeStringBuilderToFile(fontLandscape, new File(outDir + File.separator + "style-landscape.css"));

		} catch (Exception e) {
			Log.e(TAG, "Error reading css file", e);
		}
    }

	/**
	 * Replaces this issue's article data with the sections and articles in the JSON file.
	 * Categories are inserted first because each article looks up its category by a temporary id.
	 * Returns false, with the articles removed again, when no article succeeds or failures
	 * outnumber successes.
	 */
	protected boolean processArticlesJsonFile(File f) {
		
		try {
			// Clearing first keeps a repeated import from duplicating rows.
			mDbHelper.deleteIssueArticles(mDIssue);
			JSONObject json = new JSONObject(Misc.readFileToString(f, Misc.UTF8_CHARSET));
			// Both top-level arrays must be present, or the import fails.
			if (json.isNull("sections"))
				return false;
			if (json.isNull("articles"))
				return false;
			
			int failedCount = 0;
			float successCount = 0;
			
			JSONArray sections = json.getJSONArray("sections");
			for (int i = 0; i < sections.length(); i++) {
				// Sections that do not convert are skipped without counting as failures.
				DArticleCategory cat = DArticleCategory.fromJsonArticleCategory(sections.getJSONObject(i));
				if (cat != null) {
					cat.setIssue(mDIssue);
					mDbHelper.insertArticleCategory(cat);
				}
			}
			
			JSONArray articles = json.getJSONArray("articles");
			for (int i = 0; i < articles.length(); i++) {
				// An article counts as failed when it does not parse or names a category that was
				// not inserted above.
				DArticle.ParseJsonArticleResponse articleResult = DArticle.fromJsonArticle(articles.getJSONObject(i));

				if (articleResult == null || articleResult.article == null) {
					failedCount++;
					continue;
				}

				DArticle article = articleResult.article;
				article.setIssue(mDIssue);
				DArticleCategory category = mDbHelper.getArticleCategory(mDIssue, article.getTmpCategoryId());
				if (category == null) {
					Log.e(TAG, "Missing article category for article " + article.getExternalId());

					failedCount++;
					continue;
				}
				// Orders articles by category first: category 3 with article position 7 gives
				// 3007, which sorts correctly while positions stay below 1000.
				article.setPosition(category.getPosition() * 1000 + article.getPosition());
				article.setCategory(category);
				mDbHelper.insertArticle(article);
				
				for (DArticleParagraph paragraph : articleResult.paragraphs) {
					paragraph.setArticle(article);
					mDbHelper.insertArticleParagraph(paragraph);
				}
				for (DArticleImage image : articleResult.images) {
					image.setArticle(article);
					mDbHelper.insertArticleImage(image);
				}
				
				successCount++;
			}
			
			// E.g. 5 successes and 5 failures pass, while 4 successes and 5 failures are rejected;
			// an empty article list is rejected too.
			if (successCount == 0 || failedCount > successCount) {
				Log.e(TAG, "Num failed articles (" + failedCount + ", " + successCount + ") > num ok articles, deleting issue");
				mDbHelper.deleteIssueArticles(mDIssue);
				return false;
			}
			
			return true;
			
		} catch (Exception e) {
			// Malformed JSON or a database error is logged and reported as false.
			Log.e(TAG, "processArticlesJsonFile exception: " + f.getAbsolutePath(), e);
		}
		
		return false;
	}
	
	
    /**
     * Work item that moves from the download queue to the thumbnail queue: the download thread
     * fills in pagePath once the file is written, and retryCount limits the attempts to
     * MAX_RETRIES.
     */
    class PageDownload {
    	int issueId;
    	String pagePath;
    	Page page;
    	int retryCount = 0;
    	public PageDownload(int issueId) {
    		super();
    		this.issueId = issueId;
    	}
    	
    	public PageDownload(Page page) {
    		super();
    		this.page = page;
    	}
    	
    	public int maxRetrys() {
    		return MAX_RETRIES;
    	}

    	public int retrysCount() {
    		return retryCount;
    	}

    	public void increaseRetryCount() {
    		retryCount++;
    	}

    	/**
    	 * Becomes false once retryCount reaches MAX_RETRIES, i.e. after three failed attempts made
    	 * at counts 0, 1 and 2.
    	 */
    	public boolean canRetry() {
    		return retryCount < MAX_RETRIES;
    	}

    	public String getPagePath() {
			return pagePath;
		}

		public void setPagePath(String pagePath) {
			this.pagePath = pagePath;
		}

		public int getIssueId() {
			return issueId;
		}

		public void setIssueId(int issueId) {
			this.issueId = issueId;
		}
    }
    
    /**
     * Worker that repeatedly takes the first queued page and downloads it, ending when the queue
     * is empty or the download is canceled; the end of these workers is what lets the thumbnail
     * thread stop.
     */
    class PageDownloadThread extends Thread {
    	protected int mId;
        protected boolean mRun;
        
        public PageDownloadThread(int id) {
            mId = id;
            mRun = true;
        }
    	
        @Override
        public void run() {
        	while (mRun) {
				synchronized (mCancelCallLock) {
					if (mDownloadCanceled) {
						mRun = false;
						return;
					}
				}
        		PageDownload pageDownload;
        		synchronized (mPageDownloadQueueLock) {
					// Removal happens under the queue lock, so two workers never take the same
					// page.
					if (mPageDownloadQueue.size() > 0) {
						pageDownload = mPageDownloadQueue.remove(0);
					} else {
						mRun = false;
						return;
					}
				}
        		downloadPage(pageDownload);
        	}
        }
        
        /**
         * Writes the page to <download dir>/<page name>, trying up to MAX_RETRIES times, and on
         * success queues it for thumbnails; a page that never succeeds is dropped and never adds
         * to mPagesInserted.
         */
        public void downloadPage(PageDownload pageDownload) {
        	
        	Page page = pageDownload.page;
        	
        	while (pageDownload.canRetry()) {
        		try {
        			String pagePath = mDownloadDirectory + "/" + page.getName();
        			File outFile = new File(pagePath);
        			// Rejects page names that would resolve outside the issue directory, such as
        			// ones containing "../"; such a page is abandoned without retries.
        			if (!isInsideDirectory(mDownloadDirectory, outFile)) {
        				Log.e(TAG, "DownloadThread - invalid page name: " + page.getName());
        				return;
        			}

        			// The attempt number goes with the page to the request, 0 on the first try.
        			ZalneviaDownloadRequest request = new ZalneviaDownloadRequest(mApp, page, pageDownload.retrysCount());
        			InputStream input = new BufferedInputStream(request.connectAndOpenStream(), DOWNLOAD_BUFFER_SIZE);

        			outFile.mkdirs();
        			if (outFile.exists()) {
        				outFile.delete();
        			}
        			outFile.createNewFile();

        			OutputStream output = new FileOutputStream(outFile);

        			byte data[] = new byte[DOWNLOAD_BUFFER_SIZE];
        			int count;

        			while ((count = input.read(data)) != -1) {
        				/*
        				 * Allow canceling with back button
        				 */
        				synchronized (mCancelCallLock) {
        					if (mDownloadCanceled) {
        						output.flush();
        						output.close();
        						input.close();
        						return;
        					}
        				}

        				output.write(data, 0, count);
        			}

        			int currentProgress;
        			// One progress unit per downloaded page; the counter is shared with the
        			// thumbnail thread, hence the lock.
        			synchronized (mDownloadProgressLock) {
        				mDownloadCurrentProgress++;
        				currentProgress = (int) ((mDownloadCurrentProgress * 100) / mDownloadOverallProgres);
        			}
        			/*
        			 * Update the progress bar
        			 */
        			if (currentProgress != mDownloadLastProgress) {
        				mDownloadInfo.setProgress(currentProgress);
        				mApp.downloadProgressDispatcher.update(mDownloadInfo);
        				mDownloadLastProgress = currentProgress;
        			}

        			output.flush();
        			output.close();
        			input.close();

        			pageDownload.setPagePath(pagePath);
        			synchronized (mPageThumbnailQueueLock) {
        				mPageThumbnailQueue.add(pageDownload);
        				// The notify wakes the thumbnail thread if it is waiting on this lock, so
        				// it does not have to sit out its 200 ms timeout.
        				mPageThumbnailQueueLock.notify();
					}
        			
        			return;

        		} catch (Exception e) {
        			// Any failure, including a read error after a partial write, uses up one
        			// attempt; the next pass reopens the stream and recreates the file.
        			if (pageDownload.canRetry()) {
        				pageDownload.increaseRetryCount();
        			}
        		}

        	}

        }
    }

    /**
     * Single consumer of the thumbnail queue: for each written page it renders thumbnails with the
     * PDF renderer, inserts the page row and one thumb row per thumbnail, and advances progress.
     * It stops on cancel, or once both queues are empty and every download thread has ended.
     */
    class PageThumbnailThread extends Thread {
        
        private boolean mRun = true;
        private final DIssue mIssue; 
        
        PageThumbnailThread(DIssue issueObject) {
			mIssue = issueObject;
		}
        
        @Override
        public void run() {
        	
        	while (mRun) {
				synchronized (mCancelCallLock) {
					if (mDownloadCanceled) {
						mRun = false;
						return;
					}
				}
        		int count;
        		synchronized (mPageThumbnailQueueLock) {
					// The size is read and the item removed in separate lock sections, which holds
					// together because this thread is the only one that removes items.
					count = mPageThumbnailQueue.size();
				}
        		
        		if (count > 0) {
        			PageDownload pageDownload;
        			synchronized (mPageThumbnailQueueLock) {
        				pageDownload = mPageThumbnailQueue.remove(0);
        			}
        			Page page = pageDownload.page;

        			try {
						// The page row's own thumbnail is the first rendered one, or empty when
						// none were produced.
						List<PDFRenderer.PageThumbnail> thumbs = mPdfRenderer.generatePageThumbs(pageDownload.getPagePath(), mPdfPassword);

						DPage issuePage = new DPage(mIssue,
								page.getMimeType(),
								page.getName(),
								page.getRowThumbnailUrl(),
								pageDownload.getPagePath(),
								thumbs.size() > 0 ? thumbs.get(0).url : "",
								page.getPosition(),
								page.getType(),
								page.getSize());
						mDownloadManager.getHelper().insertPage(issuePage);

						for (PDFRenderer.PageThumbnail thumb : thumbs) {
							synchronized (mCancelCallLock) {
								// Cancel stops storing further thumbnails of this page, and the
								// thread ends after it.
								if (mDownloadCanceled) {
									mRun = false;
									break;
								}
							}
							DThumb pageThumb = new DThumb(
									mIssue,
									issuePage,
									thumb.number,
									thumb.url,
									thumb.width,
									thumb.height);
							mDownloadManager.getHelper().insertPageThumb(pageThumb);
							// Each stored thumbnail counts as one inserted unit for the final
							// success check in start().
							mPagesInserted++;

							int currentProgress;
							synchronized (mDownloadProgressLock) {
								mDownloadCurrentProgress++;
								currentProgress = (int) (( mDownloadCurrentProgress * 100) / mDownloadOverallProgres);
							}
							/*
							 * Update the progress bar
							 */
							if (currentProgress != mDownloadLastProgress) {
								mDownloadInfo.setProgress(currentProgress);
								mApp.downloadProgressDispatcher.update(mDownloadInfo);
								mDownloadLastProgress = currentProgress;
							}
						}
					} catch (Exception e) {
						// A rendering or database error skips the page; it is not queued again.
						continue;
					}

        		} else {
					boolean pageDownloadQueueEmpty;
					synchronized (mPageThumbnailQueueLock) {
						// The size is checked again under the lock, since a download thread may
						// have queued a page after it was last read.
						if (mPageThumbnailQueue.size() == 0) {
							// The lock order is always the thumbnail queue lock first, then the
							// download queue lock; download threads never hold both at once, so
							// this nesting cannot deadlock.
							synchronized (mPageDownloadQueueLock) {
								pageDownloadQueueEmpty = mPageDownloadQueue.size() == 0;
							}
							
							if (pageDownloadQueueEmpty) {
								boolean hasRunningPage = false;
								
								// A thread that is still alive may yet queue a page, so the loop
								// must keep waiting.
								for (PageDownloadThread pageDownloadThread : mPageDownloadThreads) {
									if (pageDownloadThread.isAlive()) {
										hasRunningPage = true;
										break;
									}
								}
								
								if (!hasRunningPage) {
									mRun = false;
									return;
								}
							}

							try {
								// Releases the queue lock while waiting; the timeout covers a
								// download thread that ends without queuing a page.
								mPageThumbnailQueueLock.wait(200);
							} catch (InterruptedException e) {
								// An interrupt is only logged; the loop goes on checking the
								// queues.
								Log.e(TAG, "ThumbnailGenerationThread: Thread interrupted: " + e.getMessage());
							}
						}
					}
				}
        	}
        }
    }

	public boolean isHtml() {
		return mIsHtml;
	}
    
}
