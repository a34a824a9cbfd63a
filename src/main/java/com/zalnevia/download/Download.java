package com.zalnevia.download;

import android.util.Log;

import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.Issue;
import com.zalnevia.base.Page;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPage;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.database.entities.DThumb;
import com.zalnevia.helpers.Misc;
import com.zalnevia.pdfviewer.PDFRenderer;
import com.zalnevia.pdfviewer.PDFSecurity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;

/**
 * Downloads every page of one issue into its content directory and records the issue, pages and
 * page thumbnails in the database. cancel() may be called from another thread while start() runs.
 */
public class Download
{
	private final int DOWNLOAD_BUFFER_SIZE = 50 * 1024; // download read buffer size
	private int mLastProgress = 0; // publish only changed progress
	private final Object mCancelCallLock = new Object(); // locks call to cancel()
	private boolean mDownloadCanceled = false; // true when download is canceled

	private final DownloadInfo mDownloadInfo;
	private final ZalneviaApplication mApp;
	private final DownloadManager mDownloadManager;
	private final PDFRenderer mPdfRenderer;
	private final int mIssueId;

	/**
	 * Creates new download object. To actually start downloading issue
	 * 'start()' method has to be called.
	 *
	 * @param downloadInfo - download info object
	 * @param appContext   - instance of ZalneviaApplication
	 */
	public Download(DownloadInfo downloadInfo, ZalneviaApplication appContext, DownloadManager downloadManager)
	{
		mDownloadInfo = downloadInfo;
		mApp = appContext;
		mIssueId = downloadInfo.getIssue().getId();
		mDownloadManager = downloadManager;
		mPdfRenderer = PDFRenderer.getInstance(appContext, this);
	}

	/**
	 * Start downloading issue.
	 */
	public void start()
	{
		// download flag reset
		synchronized (mCancelCallLock)
		{
			// The flag is reset here, so the same object can be started again after a cancel.
			mDownloadCanceled = false;
		}

		// update download info, set download status
		mDownloadInfo.setStatus(DownloadInfo.Status.DOWNLOADING);
		mApp.downloadProgressDispatcher.update(mDownloadInfo);
		long sizeOfIssue = 0; // calculates overall size

		for (Page page : mDownloadInfo.getIssue().getPages())
			sizeOfIssue += page.getSize();

		// then starts data downloading
		long downloadedOfIssue = 0; // downloaded bytes, used to calculate progress
		String path = mApp.getContentDirectory(mDownloadInfo.getIssue().getId(), false);
		DIssue dbissue;
		String password;

		// store issue to database
		try
		{
			// convert issue to dbIssue and store to db
			Issue issue = mDownloadInfo.getIssue();
			String strRowThumbnail = issue.getThumbnail().getRowThumbnailUrl();
			String strThumbnail = issue.getThumbnail().getThumbnailUrl(250, 360, false);
			dbissue = new DIssue(Integer.toString(issue.getId()), issue.getTitle(),
				"", issue.getDescription(), issue.getAuthor(), path, strThumbnail,
				strRowThumbnail, issue.getDate().toString(), issue.getChallenge(),
				new DPublication(mDownloadInfo.getPublicationId(), issue.getPublicationTitile()),
				mDownloadInfo.isHtml() ? 1 : 0);
			mDownloadManager.getHelper().insertIssue(dbissue);
			password = PDFSecurity.getPassword(mDownloadInfo.getPublicationId(), Integer.toString(issue.getId()),
				issue.getChallenge());
		}
		catch (SQLException ex)
		{
			Log.e("Download", "Error while saving issue to db: " + ex.getLocalizedMessage());
			mDownloadInfo.setStatus(DownloadInfo.Status.ERROR);
			mApp.downloadProgressDispatcher.update(mDownloadInfo);
			return;
		}

		for (Page page : mDownloadInfo.getIssue().getPages())
		{
			try
			{
				// create connection, open stream, create/open destination file
				String pageFile = path + "/" + page.getName();
				File destination = new File(pageFile);
				// Rejects page names that resolve outside the content directory, such as
				// "../x.pdf", before anything is written.
				if (!isInsideDirectory(path, destination))
					throw new IOException("Invalid page name: " + page.getName());
				ZalneviaDownloadRequest request = new ZalneviaDownloadRequest(mApp, page);
				InputStream input = new BufferedInputStream(request.connectAndOpenStream(), 4096);
				destination.mkdirs();

				if (destination.exists())
					destination.delete();

				destination.createNewFile();
				OutputStream output = new FileOutputStream(destination);
				byte data[] = new byte[DOWNLOAD_BUFFER_SIZE];
				int count;

				while ((count = input.read(data)) != -1)
				{
					// check for download canceled
					synchronized (mCancelCallLock)
					{
						// Cancellation is checked after each buffer read. It removes the whole
						// content directory and the issue row, and no status update is dispatched.
						if (mDownloadCanceled)
						{
							output.flush();
							output.close();
							input.close();
							// delete whole content directory
							Misc.rmrf(path);
							// delete issue from database too
							mDownloadManager.getHelper().deleteIssue(dbissue);
							return;
						}
					}

					downloadedOfIssue += count;
					// The percentage is computed against the sum of the declared page sizes. For
					// example, 5 MB of 20 MB gives 25. The multiplication happens in long before
					// the division.
					int alreadyDownloaded = (int) (downloadedOfIssue * 100 / sizeOfIssue);

					// The dispatcher is called only when the whole percentage changes, so at most
					// about once per percent.
					if (alreadyDownloaded != mLastProgress)
					{
						mDownloadInfo.setProgress(alreadyDownloaded);
						mApp.downloadProgressDispatcher.update(mDownloadInfo);
						mLastProgress = alreadyDownloaded;
					}

					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				// generate page thumbnails
				List<PDFRenderer.PageThumbnail> thumbs = mPdfRenderer.generatePageThumbs(pageFile, password);
				// store page to database
				DPage dbpage = new DPage(dbissue, page.getMimeType(), page.getName(),
					page.getRowThumbnailUrl(), pageFile, thumbs.size() > 0 ? thumbs.get(0).url : "",
					page.getPosition(), page.getType(), page.getSize());
				mDownloadManager.getHelper().insertPage(dbpage);
				// store thumbnails too
				for (PDFRenderer.PageThumbnail thumb : thumbs)
				{
					DThumb dbthumb = new DThumb(dbissue, dbpage, thumb.number, thumb.url,
						thumb.width, thumb.height);
					mDownloadManager.getHelper().insertPageThumb(dbthumb);
				}
			}
			catch (SQLException ex)
			{
				Log.e("Download SQL error", "Error while inserting page to db :" + ex.getLocalizedMessage());
				mDownloadInfo.setStatus(DownloadInfo.Status.ERROR);
				mApp.downloadProgressDispatcher.update(mDownloadInfo);
				// delete whole content directory
				Misc.rmrf(path);
				// delete issue from database too
				mDownloadManager.getHelper().deleteIssue(dbissue);
				return;
			}
			catch (Exception ex)
			{
				Log.e("Download error", "Error while downloading page :" + ex.getLocalizedMessage());
				ex.printStackTrace();
				mDownloadInfo.setStatus(DownloadInfo.Status.ERROR);
				mApp.downloadProgressDispatcher.update(mDownloadInfo);
				// delete whole content directory
				Misc.rmrf(path);
				// delete issue from database too
				mDownloadManager.getHelper().deleteIssue(dbissue);
				return;
			}
		}

		// update progress as completed
		try
		{
			// A failure here is ignored, and completion is still reported below.
			dbissue.setDownloaded(true);
			mDownloadManager.getHelper().updateIssue(dbissue);
			Log.d("Download", "Issue updated / db / as downloaded");
		}
		catch (Exception ignored)
		{
		}

		mDownloadInfo.setStatus(DownloadInfo.Status.FINISHED);
		mDownloadInfo.setProgress(100);
		mApp.downloadProgressDispatcher.update(mDownloadInfo);
	}

	/**
	 * Cancels current downloading process
	 */
	public void cancel()
	{
		synchronized (mCancelCallLock)
		{
			mDownloadCanceled = true;
		}
	}

	/**
	 * @return Returns downloading status
	 */
	public boolean isDownloading()
	{
		synchronized (mCancelCallLock)
		{
			// This also returns true before start(), because only cancel() sets the flag.
			return !mDownloadCanceled;
		}
	}

	/**
	 * @return Returns issue id
	 */
	public int getIssueId()
	{
		return mIssueId;
	}

	public DownloadInfo getDownloadInfo()
	{
		return mDownloadInfo;
	}

	private static boolean isInsideDirectory(String baseDir, File file) throws IOException
	{
		String base = new File(baseDir).getCanonicalPath();
		String target = file.getCanonicalPath();
		// Appending the separator keeps a sibling with the same prefix from matching. For example,
		// "/data/123/a" is not inside "/data/12".
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
}
