/*
 * Lists the issues stored in the local database, newest first, and lets the user open one or
 * delete one issue, all issues, or those older than a week. onCreate wires the buttons and starts
 * LoadIssuesFromDBTask, whose result goes to fillTable and showDeleteButtons. Every delete first
 * goes through the Confirmation activity. onActivityResult reads its answer, and _deleteIssues
 * starts DeleteIssuesFromFs behind the progress overlay; that task marks, removes and reloads
 * issues off the UI thread, then refills the table the same way. Both tasks share the lazily
 * acquired DatabaseHelper, which onDestroy releases.
 */
package com.zalnevia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.peldelor.slovenskenovice.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.dialog.Confirmation;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.base.TDate;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.helpers.Misc;
import com.zalnevia.layouts.DeloDownloadedIssueRow;
import com.zalnevia.layouts.DeloMobileHeader;
import com.zalnevia.pdfviewer.PdfActivity;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DeloDownloadedActivity extends Activity implements DeloDownloadedIssueRow.IssueActionHandler {
	
	protected static final String TAG = DeloDownloadedActivity.class.getName();

    /**
     * Acquired on first use by getDbHelper, including from the background tasks, and released in
     * onDestroy; null means no helper is held.
     */
    protected DatabaseHelper mDatabaseHelper = null;

	protected TableLayout mIssuesTable = null;
	
	protected ZalneviaApplication mApplication = null;
	
	/**
	 * Read from the "isMobile" intent extra; when true it selects the no-title theme and the
	 * header title instead of the close button.
	 */
	protected boolean mIsMobile = false;
	
	/**
	 * Request codes passed to the Confirmation activity and matched in onActivityResult to choose
	 * which delete to run.
	 */
	public final static int CONFIRM_DELETE_ISSUE = 20002;
	public final static int CONFIRM_DELETE_ALL = 20003;
	public final static int CONFIRM_DELETE_OLD = 20004;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mIsMobile = getIntent().getBooleanExtra("isMobile", false);
		
		// The theme must be set before setContentView to apply to the inflated layout; any failure
		// is ignored and the default theme stays.
		if (mIsMobile) {
			try {
				setTheme(android.R.style.Theme_Black_NoTitleBar);
			} catch (Exception e) {}
			catch (Error e) {}
		}
		
		setContentView(R.layout.activity_downloaded_issues);
		
		mApplication = (ZalneviaApplication) getApplication();
		
		if (mIsMobile) {
			((DeloMobileHeader) findViewById(R.id.header)).setTitle(getResources().getString(R.string.issues_downloaded));
		} else {
			// If the layout has no close button, findViewById returns null and the resulting
			// exception is swallowed.
			try {
				findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DeloDownloadedActivity.this.finish();
					}
				});
			} catch (Exception e) {}
		}
		
		mIssuesTable = (TableLayout) findViewById(R.id.downIssuesTableLayout);
		
		findViewById(R.id.buttonDeleteAll).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mApplication, Confirmation.class);
				intent.putExtra("title_key", getResources().getString(R.string.delete_all_title));
				intent.putExtra("text_key", getResources().getString(R.string.delete_all_text));
				startActivityForResult(intent, CONFIRM_DELETE_ALL);
			}
		});
		
		findViewById(R.id.buttonDeleteOld).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mApplication, Confirmation.class);
				intent.putExtra("title_key", getResources().getString(R.string.delete_all_title));
				intent.putExtra("text_key", getResources().getString(R.string.delete_old_text));
				startActivityForResult(intent, CONFIRM_DELETE_OLD);
			}
		});
		
		// Loads the list off the UI thread; the table stays empty until onPostExecute fills it.
		new LoadIssuesFromDBTask().execute();
	}
	
	/**
	 * Both tasks pass true only when at least one issue is listed, so the delete controls are
	 * hidden for an empty or failed load.
	 */
	protected void showDeleteButtons(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		// containers of the delete-all and delete-old buttons
		findViewById(R.id.delete_all_container).setVisibility(visibility);
		findViewById(R.id.delete_old_container).setVisibility(visibility);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper getDbHelper acquired is released once, when the screen goes away.
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }

    /**
     * Acquires the helper once and caches it, so the single release in onDestroy balances it.
     */
    protected DatabaseHelper getDbHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }

        return mDatabaseHelper;
    }
    
    /**
     * Replaces all rows. A null or empty list yields one row carrying the no-issues message and no
     * action handler.
     */
    protected void fillTable(List<DIssue> issueList) {
    	LayoutInflater inflater = (LayoutInflater) mApplication.getSystemService(LAYOUT_INFLATER_SERVICE);
    	mIssuesTable.removeAllViews();
    	
    	DeloDownloadedIssueRow tr;
    	
    	if (issueList == null || issueList.size() == 0) {
    		tr = (DeloDownloadedIssueRow) inflater.inflate(R.layout.row_delo_downloaded_issue, null);
			tr.setNoIssuesMessage();
			mIssuesTable.addView(tr);
			return;
    	}
    	
    	// Sorts oldest to newest by title date, then the loop walks from the end so the newest
    	// issue becomes the first row; with three issues, i = 0 takes index 2 and i = 2 takes
    	// index 0.
    	Collections.sort(issueList, new CustomComparator());
    	
    	for (int i = 0; i < issueList.size(); i++) {
    		DIssue issue = issueList.get(issueList.size() - i - 1);
    		
    		tr = (DeloDownloadedIssueRow) inflater.inflate(R.layout.row_delo_downloaded_issue, null);
    		tr.setIssue(issue);
    		tr.setIssueActionHandler(this);
    		mIssuesTable.addView(tr);
    	}
    }
    
    /**
     * Orders issues by their titles parsed as day.month.year. If either title fails to parse, the
     * pair compares as equal (0), so such issues get no defined place.
     */
    public static class CustomComparator implements Comparator<DIssue> {

		@Override
		public int compare(DIssue o1, DIssue o2) {
			int result = 0;
			try {
				Date date1 = new SimpleDateFormat("dd.MM.yyyy").parse(o1.getTitle());
				Date date2 = new SimpleDateFormat("dd.MM.yyyy").parse(o2.getTitle());

				int compared = date1.compareTo(date2);
				if(compared > 0) {
					result = 1;
				} else if (compared < 0) {
					result = -1;
				} else {
					result = 0;
				}
			} catch (Exception e) {
			}
			return result;
		}
    }
    
    @Override
    public void deleteIssue(DIssue issue) {
		// The issue id and HTML flag travel through the Confirmation activity and come back in its
		// result intent for onActivityResult.
		Intent intent = new Intent(mApplication, Confirmation.class);
		intent.putExtra("title_key", getResources().getString(R.string.delete_issue_title));
		intent.putExtra("text_key", getResources().getString(R.string.delete_issue_text));
		intent.putExtra("issue_id_key", issue.getExternalId());
		intent.putExtra("issue_is_html_key", issue.isHtml());
		startActivityForResult(intent, CONFIRM_DELETE_ISSUE);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A cancelled confirmation returns here without deleting and without flagging a reload.
    	if (resultCode != RESULT_OK) {
    		return;
    	}
    	
    	switch (requestCode) {
		case CONFIRM_DELETE_ISSUE:
			if (data.getBooleanExtra("response_key", false)) {
				FlurryHelper.logEvent("Delete_issue_event", "Delete_issue");
				
				_deleteIssues(data.getStringExtra("issue_id_key"),
						data.getBooleanExtra("issue_is_html_key", false), false, false);
			}
			break;
		case CONFIRM_DELETE_ALL:
			if (data.getBooleanExtra("response_key", false)) {
				FlurryHelper.logEvent("Delete_issue_event", "Delete_all");
				_deleteIssues(null, true, true, false);
			}
			break;
		case CONFIRM_DELETE_OLD:
			if (data.getBooleanExtra("response_key", false)) {
				FlurryHelper.logEvent("Delete_issue_event", "Delete_old");
				_deleteIssues(null, true, false, true);
			}
			break;

		default:
			break;
		}
    	
    	// Any OK result, even one whose response_key was false, marks the application's issue list
    	// for reloading.
    	mApplication.mReloadIssues = true;
	}
    
    /**
     * Exactly one path runs, and delete-all takes precedence over delete-old. A single delete with
     * a null or empty id does nothing and shows no overlay.
     */
    private void _deleteIssues(String issueId, boolean isHtml, boolean deleteAll, boolean deleteOld) {
    	if (deleteAll) {
    		showProgressOverlay(true);
			new DeleteIssuesFromFs(null, isHtml, true, false).execute();
		} else if (deleteOld) {
			showProgressOverlay(true);
			new DeleteIssuesFromFs(null, isHtml, false, true).execute();
		} else {
			if (!TextUtils.isEmpty(issueId)) {
				showProgressOverlay(true);
				new DeleteIssuesFromFs(issueId, isHtml, false, false).execute();
			}
		}
	}
    
    /**
     * Removes the issue's content directory first and then its database row. Any failure is logged
     * and swallowed, so the delete-old loop still goes on to the next issue.
     */
    private void deleteIssue(ZalneviaApplication app, String issueId, boolean html) {
    	try {
    		File fsIssue = new File(app.getContentDirectory(issueId, html));
			Misc.rmrf(fsIssue);
			getDbHelper().deleteIssue(issueId, html);
		} catch (Exception e) {
			Log.e(TAG, "DeleteIssueFromFs exception", e);
			e.printStackTrace();
		}
    }
    
    @Override
	public void readIssue(DIssue issue) {
		// Type 1 opens the HTML viewer and type 0 the PDF viewer; other types do nothing. The
		// external id must be numeric, because Integer.parseInt throws otherwise.
		switch (issue.getContentType()) {
		case 1:

			Intent intent = new Intent(this, HtmlViewerActivity.class);
			intent.putExtra("issue_id", Integer.parseInt(issue.getExternalId()));
			startActivity(intent);

			break;
		case 0:

			intent = new Intent(this, PdfActivity.class);
			intent.putExtra("publication_id", issue.getPublication()
					.getExternalId());
			intent.putExtra("external_id", Integer.parseInt(issue.getExternalId()));
			startActivity(intent);

			break;
		}
	}

    /**
     * Toggles between the content layout and the progress layout; DeleteIssuesFromFs is started
     * with it shown and hides it in onPostExecute.
     */
    private void showProgressOverlay(boolean show) {
    	if (show) {
    		findViewById(R.id.contentLayout).setVisibility(View.GONE);
    		View progressLayout = findViewById(R.id.progressLayout);
    		progressLayout.setVisibility(View.VISIBLE);
    		progressLayout.bringToFront();
    	} else {
    		findViewById(R.id.progressLayout).setVisibility(View.GONE);
			View contentLayout = findViewById(R.id.contentLayout);
    		contentLayout.setVisibility(View.VISIBLE);
    		contentLayout.bringToFront();
    	}
    }
    
    private class LoadIssuesFromDBTask extends AsyncTask<Void, Void, List<DIssue>> {

		@Override
		protected List<DIssue> doInBackground(Void... params) {
			DatabaseHelper dbHelper = getDbHelper();
			List<DIssue> issues = null;
			try {
				issues = dbHelper.getIssues(null, false, false, true);
			} catch (Exception e) {
				Log.e(TAG, "LoadIssuesFromDBTask.doInBackground exception", e);
				e.printStackTrace();
			}

			return issues;
		}
		
		@Override
		protected void onPostExecute(List<DIssue> result) {
			super.onPostExecute(result);
			fillTable(result);
			showDeleteButtons(result != null && result.size() > 0);
			
		}
    }
    
    /**
     * Performs the chosen delete in the background and returns the refreshed issue list, or null
     * if reloading fails.
     */
    protected class DeleteIssuesFromFs extends AsyncTask<Void, Void, List<DIssue>> {
    	
    	private final String mIssueId;
    	private final boolean mIsHtml;
    	private final boolean mDeleteAll;
    	private final boolean mDeleteOld;
    	
    	public DeleteIssuesFromFs(String issueId, boolean isHtml, boolean deleteAll, boolean deleteOld) {
    		mIssueId = issueId;
    		mIsHtml = isHtml;
    		mDeleteAll = deleteAll;
    		mDeleteOld = deleteOld;
    	}
    	
    	@Override
    	protected List<DIssue> doInBackground(Void... params) {

    		try {
				// Marks issues as deleted in the database first, in every mode; a failure here is
				// logged and the file deletion still proceeds.
				getDbHelper().setIssuesDeleted(mIssueId, mIsHtml, mDeleteOld);
			} catch (SQLException e1) {
				Log.d(TAG, "DeleteIssuesFromFs exception", e1);
				
				e1.printStackTrace();
			}

    		// Delete-all empties the issue table and removes every entry under the content root,
    		// not just known issue directories.
    		if (mDeleteAll) {
    			getDbHelper().deleteAllIssues();
    			
    			File contentRoot = new File(mApplication.getContentRootDirectory());
    			
    			if (contentRoot.exists() && contentRoot.isDirectory()) {
    				for (File contentFile : contentRoot.listFiles())
    				{
    					Misc.rmrf(contentFile);
    				}
    			}

			} else if (mDeleteOld) {
				try {
					Date date = new Date();
					// 7*24*60*60*1000 = 604,800,000 ms, which still fits in an int, so the cutoff
					// is exactly seven days before now.
					date.setTime(date.getTime() - 7*24*60*60*1000); // a week
					String deleteDate = new TDate(date).toString();
					
	    			List<DIssue> issues = getDbHelper().getIssues();
	    			
	    			for (DIssue issue : issues) {
	    				// Dates are compared as strings: an issue is removed when the cutoff text
	    				// sorts after its publish-date text.
	    				int comparison = deleteDate.compareTo(issue.getPublishDate());
	    				if (comparison > 0) {
	    					deleteIssue(mApplication, issue.getExternalId(), issue.isHtml());
	    				}
					}
					
	    		} catch (Exception e) {
	    			Log.e(TAG, "DeleteIssueFromFs exception", e);
	    			e.printStackTrace();
	    		}
			} else {
				if (!TextUtils.isEmpty(mIssueId)) {
					deleteIssue(mApplication, mIssueId, mIsHtml);
				}
			}
    		
    		try {
    			// Reloads with the same query as LoadIssuesFromDBTask so the table shows what
    			// remains.
    			return getDbHelper().getIssues(null, false, false, true);
    		} catch (SQLException e) {
    			Log.e(TAG, "DeleteIssueFromFs exception", e);
    			e.printStackTrace();
    		}
    		
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(List<DIssue> result) {
    		super.onPostExecute(result);
    		// Hiding the overlay before refilling restores the content layout that fillTable
    		// writes into.
    		showProgressOverlay(false);
    		fillTable(result);
    		showDeleteButtons(result != null && result.size() > 0);
    		
    	}
    }
}
