/*
 * Shows one publication's issues in a grid fragment, chosen as the tablet or phone variant, and
 * lets the user download, delete, buy or subscribe to them. In normal mode, IssuesLoaderTask
 * fetches pages of issues from the server, either the latest ones, older ones before the last
 * shown date, or ones up to a chosen date. In manage mode, LoadIssuesFromDBTask lists only locally
 * stored issues with their disk size. Downloads go through LoadIssueTask, which fetches the issue
 * and hands it to DownloadManager. Billing results arrive through IssuesPurchaseObserver and
 * onPurchaseResponse and update grid items or reload the list. mFragment must be set in onCreate
 * before any task is built, because the task constructors read its grid.
 */
package com.zalnevia.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.dialog.ExistingSubscribersActivation;
import com.zalnevia.activities.dialog.Information;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.activities.dialog.SendGiftDialogFragment;
import com.zalnevia.activities.dialog.SubscriptionDialogFragment;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.base.ExistingSubscribersProductKeyInfo;
import com.zalnevia.base.Issue;
import com.zalnevia.base.ProductKey;
import com.zalnevia.base.Publication;
import com.zalnevia.base.TDate;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.billing.BillingService;
import com.zalnevia.billing.Consts;
import com.zalnevia.billing.PurchaseObserver;
import com.zalnevia.billing.ResponseHandler;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPage;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.download.DownloadManager;
import com.zalnevia.fragments.AbstractIssuesFragment;
import com.zalnevia.fragments.IssuesMobileFragment;
import com.zalnevia.fragments.IssuesTabletFragment;
import com.zalnevia.grid.IssueItem;
import com.zalnevia.grid.IssuesGrid;
import com.zalnevia.grid.IssuesGridItem;
import com.zalnevia.grid.ManageIssueItem;
import com.zalnevia.helpers.Misc;
import com.zalnevia.rest.ZalneviaServer;
import com.zalnevia.rest.ZalneviaServer.ZalneviaException;
import com.zalnevia.rest.ZalneviaServer.ZalneviaServerException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class IssuesActivity extends FragmentActivity implements SendGiftDialogFragment.GiftSentListener,
    BillingService.PaymentErrorListener {
	/**
	 * Request code for the ExistingSubscribersActivation screen; onActivityResult matches it to
	 * decide whether to reload the issues.
	 */
	private static final int EXISTING_SUBSCRIBERS_ACTIVATION = 0;

	@SuppressWarnings("unused")
	private static final String TAG = "com.zalnevia.fragments.AbstractIssuesFragment";
	public static final String PUBLICATION_ID_KEY = "publication_identifier";
	public static final String TITLE_KEY = "publication_title";
    /**
     * Intent extra flag; when true the activity lists issues from the local database instead of
     * asking the server.
     */
    public static final String MANAGE_SUBSCRIPTIONS = "manage_subscriptions";

	private AbstractIssuesFragment mFragment;

	/**
	 * Page size used only to decide whether the grid shows a "more" entry: it shows when the
	 * accumulated item count is a multiple of 10, e.g. 20 items shows it and 17 hides it.
	 */
	private static final int ISSUES_LOAD_LIMIT = 10;

	/**
	 * Replaced on every server load result, including with null when the load failed.
	 */
	private Publication mPublication;

	private String mPublicationId;
	private String mTitle;

	/**
	 * Acquired lazily by getHelper and released once in onDestroy.
	 */
	private DatabaseHelper mDatabaseHelper = null;

    private ZalneviaApplication mApplication;

    private boolean mManageIssues;

    /**
     * Kept so datasetChanged can cancel a running database reload before starting a new one.
     */
    private LoadIssuesFromDBTask mLoadIssuesFromDbTask;

    /**
     * Kept so moreIssuesRequested and dateSelected can cancel a running server load before
     * starting the next one.
     */
    private IssuesLoaderTask mIssuesLoaderTask;

    /**
     * Only the most recently started download lookup is tracked, so cancelIssueDownload can cancel
     * just that one.
     */
    private LoadIssueTask mLoadTask = null;
    private SubscriptionDialogFragment mSubscriptionDialogFragment;

    ZalneviaServer mZalneviaServer;
    String mSessionToken;
    /**
     * Registered with ResponseHandler in onCreate and onStart and unregistered in onStop, so
     * billing callbacks only reach a started activity.
     */
    private IssuesPurchaseObserver mIssuesPurchaseObserver;
    private BillingService mBillingService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.issues);

        ZalneviaApplication app = (ZalneviaApplication) getApplicationContext();

        // retrieve publication id from intent
        Intent intent = getIntent();
        mPublicationId = intent.getStringExtra(PUBLICATION_ID_KEY);
        mTitle = intent.getStringExtra(TITLE_KEY);

        if (TextUtils.isEmpty(mPublicationId)) {
        }

        mManageIssues = intent.getBooleanExtra(MANAGE_SUBSCRIPTIONS, false);

        // instantiate issues Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Tablets follow the sensor while phones keep a fixed orientation; the same tablet test
        // then picks the fragment class.
        if (app.isTablet(getWindowManager().getDefaultDisplay())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
        // Must be assigned before the loader tasks below are constructed, since their constructors
        // call mFragment.getIssuesGrid().
        mFragment = app.isTablet(getWindowManager().getDefaultDisplay()) ? new IssuesTabletFragment() : new IssuesMobileFragment();
        // add to container, in place of the one the system restores after a rotation
        fragmentTransaction.replace(R.id.issues_list, mFragment);

        // commit transaction
        fragmentTransaction.commit();

        mZalneviaServer = ZalneviaServer.getInstance(app);

        // Makes the application route payment errors to onPaymentError; onDestroy clears it again.
        app.setPaymentErrorListener(this);
        // Manage mode loads stored issues with nothing excluded; otherwise the first server page
        // is loaded with no end date and replaces the grid.
        if (mManageIssues) {
            mLoadIssuesFromDbTask = new LoadIssuesFromDBTask(mPublicationId, null);
            mLoadIssuesFromDbTask.execute();
        } else {
            mIssuesLoaderTask = new IssuesLoaderTask(mPublicationId, false);
            mIssuesLoaderTask.execute();
        }

        mApplication = ((ZalneviaApplication) getApplicationContext());
        mApplication.downloadProgressDispatcher.registerActivity(this);

        // subscription releated
        mIssuesPurchaseObserver = new IssuesPurchaseObserver(new Handler());
        // The billing service is bound to this activity and unbound in onDestroy.
        mBillingService = new BillingService();
        mBillingService.setContext(this);

        ResponseHandler.register(mIssuesPurchaseObserver);

        // The answer arrives in IssuesPurchaseObserver.onBillingSupported, which only logs it.
        mBillingService.checkBillingSupported("subs");
    	
    }

    @Override
    protected void onStart() {
        super.onStart();

        ResponseHandler.register(mIssuesPurchaseObserver);

        FlurryHelper.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the register in onStart so a stopped activity does not react to purchase
        // responses.
        ResponseHandler.unregister(mIssuesPurchaseObserver);

        FlurryHelper.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener stops the application from calling onPaymentError on this
        // destroyed activity.
        mBillingService.unbind();
        ((ZalneviaApplication) getApplicationContext()).setPaymentErrorListener(null);

        // The helper is released only if getHelper actually acquired it, keeping the acquire and
        // release counts paired.
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }

    /**
     * Returns the external ids of stored issues that are downloaded and not flagged deleted; an
     * empty set comes back when none exist or the query throws. It runs on the calling thread,
     * which is the UI thread when IssuesLoaderTask uses it to mark grid items.
     */
    public HashSet<String> reloadDownloadedIssues(String publication) {
        HashSet<String> response = new HashSet<String>();
        try {
            DPublication magazine = getHelper().getPublication(publication);
            List<DIssue> downloadedIssues = getHelper().getIssues(magazine, false, false, false);
            if ((downloadedIssues != null) && (downloadedIssues.size() > 0)) {
                // collect external ids of downloaded, not deleted issues
                for (DIssue downloaded : downloadedIssues) {
                    if (downloaded.isDownloaded() && !downloaded.isDeleted()) {
                        response.add(downloaded.getExternalId());
                    }
                }
            }
        } catch (SQLException ex) {
            Log.e(this.getClass().getName(), "Error while fetching from db: " + ex.getLocalizedMessage());
        }

        return response;
    }

    /**
     * Starts an appending load whose end date is the publish date of the last item already in the
     * grid, so the server returns the next, older issues.
     */
    public void moreIssuesRequested() {
        if (mIssuesLoaderTask.getStatus() == AsyncTask.Status.RUNNING) {
            mIssuesLoaderTask.cancel(true);
        }

        mIssuesLoaderTask = new IssuesLoaderTask(mPublicationId, true);
        mIssuesLoaderTask.execute();
    }
    
    /**
     * Starts a load that replaces the grid with issues up to the chosen date; an empty result
     * shows a "not found" message naming that date.
     */
    public void dateSelected(TDate date) {
        if (mIssuesLoaderTask.getStatus() == AsyncTask.Status.RUNNING) {
            mIssuesLoaderTask.cancel(true);
        }
        
        mIssuesLoaderTask = new IssuesLoaderTask(mPublicationId, date);
        mIssuesLoaderTask.execute();
    }

    public String getPublicationTitle() {
        return mTitle;
    }

    /**
     * Fetches a Publication with its issues in the background, then rebuilds or extends the grid
     * on the UI thread. mAppendIssues keeps the current items, and mOlderIssues turns an empty
     * result into a message.
     */
    private class IssuesLoaderTask extends AsyncTask<Void, Void, Publication> {
        ZalneviaException mServerException = null;
        String mPublicationId;
        TDate mEndDate;
        boolean mAppendIssues;
        boolean mOlderIssues;
        IssuesGrid mIssuesGrid;
        private static final String TAG = "com.zalnevia.activities.IssuesLoaderTask";

        /**
         * When appending to a non-empty grid, the end date becomes the last item's publish date;
         * otherwise it stays null and the server is asked for the latest issues.
         */
        public IssuesLoaderTask(String publicationId, boolean append) {
            mPublicationId = publicationId;
            mEndDate = null;
            mAppendIssues = append;
            mIssuesGrid = mFragment.getIssuesGrid();

            // if appending and grid has issues, set end date correctly
            if (append && (mIssuesGrid != null)) {
                List<IssueItem> issuesList = mIssuesGrid.getIssues();

                if (issuesList != null && issuesList.size() >  0){
                    mEndDate = issuesList.get(issuesList.size() - 1).getPublishDate();
                }
            }

            mOlderIssues = false;
        }

        /**
         * Date mode: the grid is replaced rather than extended, and mOlderIssues enables the
         * empty-result message.
         */
        public IssuesLoaderTask(String publicationId, TDate endDate) {
            mPublicationId = publicationId;
            mEndDate = null;
            mAppendIssues = false; // we want to refresh the screen
            mIssuesGrid = mFragment.getIssuesGrid();
            mEndDate = endDate;
            mOlderIssues = true;
        }

		@Override
		protected Publication doInBackground(Void... params) {
			try {
				return mZalneviaServer.getLastIssues(mPublicationId, mEndDate);

			} catch (ZalneviaServerException serverError) {
				switch (serverError.getErrorCode()) {
				case ZalneviaServerException.ERROR_SERVER_EXCEPTION_NOT_LOGGEDIN: // not logged in
					Log.d(TAG, "Not logged in");
					try {
						mZalneviaServer.logoutUser();
					} catch (Exception ex) {
					}
					mApplication.userLogedOut(false);
					try {
						return mZalneviaServer.getLastIssues(mPublicationId, mEndDate);
					} catch (ZalneviaException exception) {
						mServerException = exception;
						return null;
					}
				// An error code of 15 gets its message replaced with the localized no-connection
				// text before the toast shows it.
				case 15:
					serverError.setErrorMessage(
					        getString(R.string.no_connection_to_issues));
					break;
				default:
					break;
				}

                // Reached for code 15 and every other code except not-logged-in, which has already
                // returned.
                mServerException = serverError;
            } catch (ZalneviaException exception) {
				mServerException = exception;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Publication result) {
			mPublication = result;

			if (mServerException != null) {
				if (mServerException instanceof ZalneviaServerException) {
					Toast.makeText(getApplicationContext(),
							mServerException.getErrorMessage(),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(),
							getResources()
									.getString(R.string.something_goes_wrong),
							Toast.LENGTH_LONG).show();
				}

				IssuesActivity.this.finish();

			} else {
				List<IssueItem> issues;
                // Appending adds the new items to the grid's current list; otherwise a fresh list
                // is built.
                if (mAppendIssues) {
                    issues = mIssuesGrid.getIssues();
                } else {
                    issues = new ArrayList<IssueItem>();
                }

				// data model holding information about issues
				List<Issue> publicationIssues = mPublication.getIssues();

				if (!publicationIssues.isEmpty()) {
                    // The downloaded set is keyed by the first issue's publication identifier. An
                    // item counts as downloaded when its numeric id, as a string, is in that set,
                    // and it is HTML only if the app is in HTML mode and the issue has HTML
                    // content.
                    HashSet<String> downloadedIssues = reloadDownloadedIssues(publicationIssues.get(0).getPublicationIdentifier());
                    for (Issue is : publicationIssues) {
                        issues.add(new IssueItem(is, downloadedIssues.contains(String.valueOf(is.getId())), mApplication.isHtmlConentMode() && is.hasHtmlContent()));
                    }
				}

				boolean showMoreView;

				// Worked case: a first page of 10 gives 10 % 10 == 0, so "more" shows; an append
				// bringing the total to 17 hides it. An empty server page always hides it.
				if (mPublication.getIssues().size() > 0
						&& issues.size() % ISSUES_LOAD_LIMIT == 0) {
					showMoreView = true;
				} else {
					showMoreView = false;
				}

				IssuesGrid issuesGrid = mFragment.getIssuesGrid();
				
				// Only a date search with no results shows the message, with "{0}" replaced by the
				// end date. Other cases pass the subscription state, keys and existing-subscriber
				// info taken from the publication's last issue.
				if (issues.size() == 0 && mOlderIssues) {
					// we should show message for empty view
					
					issuesGrid.setIssuesMessage(getResources().getString(R.string.issues_not_found).replace("{0}", mEndDate.toOutString()));
				} else {
					issuesGrid.setIssues(mPublication.getTitle(), issues,
							mPublication.getLastIssue().isSubscriptionActive(),
							mPublication.getLastIssue().getSubscriptionKeys(),
							mPublication.getLastIssue().getExistingSubscribersProductKeyInfo(),
							showMoreView, mAppendIssues);
				}

				// Both branches hide the progress view and signal the end of a refresh.
				mFragment.getProgressView().setVisibility(View.GONE);
                issuesGrid.refreshComplete();
			}
		}
	}

    /**
     * Fetches the full data for one issue and hands it to DownloadManager, setting the grid item
     * tagged with the issue id to pending or back to normal.
     */
    private class LoadIssueTask extends AsyncTask<Void, Void, Issue> {
        private final String mPublicationId;
        private final int mIssueId;

        private Issue mIssue;

        private ZalneviaException mServerException;

        public LoadIssueTask(String publicationId, int issueId) {
            mPublicationId = publicationId;
            mIssueId = issueId;
        }
        @Override
        protected Issue doInBackground(Void... params) {
            try {
                return mZalneviaServer.getIssue(mPublicationId, mIssueId, false);
            } catch (ZalneviaServerException serverError) {
                switch (serverError.getErrorCode()) {
                case ZalneviaServerException.ERROR_SERVER_EXCEPTION_NOT_LOGGEDIN: // not logged in
                    try {
                        mZalneviaServer.logoutUser();
                    } catch (Exception ex) {
                    }
                    mApplication.userLogedOut(false);
                    try {
                        return mZalneviaServer.getIssue(mPublicationId, mIssueId, false);
                    } catch (ZalneviaException exception) {
                        mServerException = exception;
                    }

                    break;
                default:
                    mServerException = serverError;
                }
            } catch (ZalneviaException exception) {
                mServerException = exception;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Issue result) {
            mIssue = result;

            if (mServerException != null) {
                if (mServerException instanceof ZalneviaServerException) {
                    switch (mServerException.getErrorCode()) {
                    case ZalneviaServerException.ERROR_SERVER_EXCEPTION_NOT_LOGGEDIN: // not logged in
                        try {
                            mZalneviaServer.logoutUser();
                        } catch (Exception ex) {
                        }
                        mApplication.userLogedOut(false);
                        break;
                    case 15:
                        mServerException.setErrorMessage(
                                getString(R.string.no_connection_to_issues));
                        break;
                    default:
                        break;
                    }

                    Toast.makeText(getApplicationContext(),
                            mServerException.getErrorMessage(),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getResources()
                                    .getString(R.string.something_goes_wrong),
                            Toast.LENGTH_LONG).show();
                }
                ((IssuesGridItem) (mFragment.getIssuesGrid().findViewWithTag(mIssueId))).setNormalState(false);
            } else {
                ((IssuesGridItem) (mFragment.getIssuesGrid().findViewWithTag(mIssueId))).setPendingState();

                // Content is downloaded as HTML only when the application is in HTML content mode
                // and the issue has HTML content.
                boolean isHtml = mApplication.getContentMode() == ZalneviaApplication.CONTENT_MODE_HTML && mIssue.hasHtmlContent();
                DownloadManager downloadManager = DownloadManager.getInstance();

                /*
                 * If downloadManager is not null, download manager still runs
                 * (we added to it using initial stuff) so, we can just use
                 * download method Otherwise, we need to start new instance of
                 * download manager by calling getApplicationContext().startService
                 */
                if (downloadManager == null) {
                    // With no running manager, the issue, HTML flag, publication and package size
                    // are placed in DownloadManager's static initial fields before startService is
                    // called.
                    Intent intent = new Intent(getApplicationContext(), DownloadManager.class);

                    // attach publication, isHtml and issue along with the service start intent
                    DownloadManager.initialIssue = mIssue;
                    DownloadManager.initialIsHtml = isHtml;
                    DownloadManager.initialPublicationId = mPublicationId;
                    DownloadManager.initialPackageSize = 2; 

                    getApplicationContext().startService(DownloadManager.request(intent));
                } else {
                    // A running manager takes the same parameters directly.
                    downloadManager.download(mIssue, mPublicationId, isHtml, 2);
                }
            }
        }
    }

    public DatabaseHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }

    public boolean isManageIssues() {
        return mManageIssues;
    }

    /**
     * Acquires the ORMLite helper through OpenHelperManager on first use and caches it, so one
     * acquisition matches the single release in onDestroy.
     */
    private DatabaseHelper getHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper =
                    OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }

        return mDatabaseHelper;
    }

    /**
     * Manage-mode loader that reads a publication's stored issues, leaves out one excluded issue
     * and sums each issue's page sizes for display.
     */
    private class LoadIssuesFromDBTask extends AsyncTask<Void, Void, ArrayList<DIssue> > {
        private final String mPublicationId;
        /**
         * External id of an issue to leave out, compared case-insensitively; null keeps all
         * issues.
         */
        private final String mCanceledIssue;

        private DPublication mDPublication;

        private SQLException mSQLException;
        
        public LoadIssuesFromDBTask(String publicationId, String canceledIssue) {
            mPublicationId = publicationId;
            mCanceledIssue = canceledIssue;
        }

        @Override
        protected ArrayList<DIssue> doInBackground(Void... voids) {
            ArrayList<DIssue> dIssues = null;

            try {
                mDPublication = getHelper().getPublication(mPublicationId);
                dIssues = (ArrayList<DIssue>) getHelper().getIssues(mDPublication, false, false, false);
            } catch (SQLException sqle) {
                mSQLException = sqle;
            }

            return dIssues;
        }

        @Override
        protected void onPostExecute(ArrayList<DIssue> dIssues) {
            super.onPostExecute(dIssues);

            if (mSQLException != null) {
                Toast.makeText(getApplicationContext(), mSQLException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            } else {
                try {
                    if (dIssues != null){
                        List<ManageIssueItem> issues = new ArrayList<ManageIssueItem>();

                        // The size is the sum of the issue's page sizes, e.g. pages of 1200 and
                        // 800 give 2000. These page queries run on the UI thread inside
                        // onPostExecute.
                        for(DIssue is : dIssues){
                            if (mCanceledIssue != null && mCanceledIssue.equalsIgnoreCase(is.getExternalId())) {
                                continue;
                            }

                            List<DPage> dPages = null;
                            long size = 0;

                            dPages = getHelper().getPages(is);

                            for(DPage dp : dPages){
                                size += dp.getSize();
                            }

                            ManageIssueItem manageIssueItem = new ManageIssueItem(mDPublication, is, size);
                            issues.add(manageIssueItem);
                        }

                        // If every stored issue was excluded, the activity finishes with
                        // RESULT_OK, the same as when the query returned null.
                        if (issues.size() == 0) {
                            // user deleted his last issue, finish the activity
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            IssuesGrid issuesGrid = mFragment.getIssuesGrid();
                            issuesGrid.setManageIssues(issues);

                            mFragment.getProgressView().setVisibility(View.GONE);
                            issuesGrid.refreshComplete();
                        }
                    } else {
                        // no issues in the database, finish the activity
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (SQLException ex) {
                    Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reloads the manage list with the given issue excluded, so it disappears even if its row is
     * still read from the database.
     */
    public void datasetChanged(int issueId) {
        if (mLoadIssuesFromDbTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadIssuesFromDbTask.cancel(true);
        }

        mLoadIssuesFromDbTask = new LoadIssuesFromDBTask(mPublicationId, Integer.toString(issueId));
        mLoadIssuesFromDbTask.execute();
    }

    @Override
    public void OnGiftSent(String status) {
        Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the grid and shows progress first. The row is then flagged deleted and saved before
     * the reload starts, after which the content directory is removed and the row deleted while
     * the reload may already be running.
     */
    public void deleteIssue(int externalIssueId, boolean isHtml) {
        try {
            mFragment.getIssuesGrid().emptyManageIssuesGrid();
            mFragment.getProgressView().setVisibility(View.VISIBLE);

            DIssue issue = getHelper().getIssue(Integer.toString(externalIssueId),
                    isHtml);

            issue.setDeleted(true);
            getHelper().updateIssue(issue);

            mLoadIssuesFromDbTask = new LoadIssuesFromDBTask(mPublicationId, null);
            mLoadIssuesFromDbTask.execute();

            Misc.rmrf(mApplication.getContentDirectory(externalIssueId, isHtml));

            getHelper().deleteIssue(issue);
        } catch(SQLException ex) {

        }
    }

    /**
     * Stops the issue in a running DownloadManager, cancels the latest lookup task and returns the
     * grid item to its normal state.
     */
    public void cancelIssueDownload(int issueId) {
        DownloadManager downloadManager = DownloadManager.getInstance();

        if (downloadManager != null) {
            downloadManager.cancelDownload(issueId);
        }

        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }

        ((IssuesGridItem) (mFragment.getIssuesGrid().findViewWithTag(issueId))).setNormalState(false);
    }

    public void issueDownloaded(IssueItem issueItem) {
    }

    /**
     * Overwrites mLoadTask without cancelling an earlier task, so only the newest lookup can later
     * be cancelled.
     */
    public void startIssueDownload(String pubIdentifier, int issueId) {
        mLoadTask = new LoadIssueTask(pubIdentifier, issueId);
        mLoadTask.execute();
    }

    /**
     * Its Handler is created in onCreate on the main thread, which is where its callbacks touch
     * the grid.
     */
    private class IssuesPurchaseObserver extends PurchaseObserver {
        public IssuesPurchaseObserver(Handler handler) {
            super(IssuesActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported, String type) {
            Log.d(AbstractIssuesFragment.TAG, "Billing for type \"" + type + "\" supported: " + supported);
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId, int quantity,
                long purchaseTime, String developerPayload) {

        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {

            // Any non-OK response returns the product's grid item to its purchasable state; items
            // already in that state are not changed.
            if (responseCode != Consts.ResponseCode.RESULT_OK) {
                // this makes sure we set the grid item to proper state- however if it has been set already no changes will apply
                String productId = request.mProductId;
                IssuesGridItem item = mFragment.getIssuesGrid().findItemByProductId(productId);

                if (item != null) {
                    item.setPurchaseState();
                }
            }

            // Billing unavailable additionally shows an information dialog.
            if (responseCode == Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE) {
                Information.show(IssuesActivity.this, getResources().getText(R.string.payment_not_supported).toString(), getResources().getText(R.string.not_supported_message).toString());
            }

        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
        }
    };

    public void requestPurchase(String productKey) {
        Log.d(AbstractIssuesFragment.TAG, "Issue purchase requested from IssueActivity, productKey: " + productKey);
        // Buys a single item as type "inapp" with no payload; the outcome comes back through the
        // observer and onPurchaseResponse.
        mBillingService.requestPurchase(productKey, "inapp", null);
    }


    public void issueSubscriptionRequest(ArrayList<ProductKey> productKeys) {
        // Users who are not logged in are sent to the login screen and no dialog is shown.
        if (((ZalneviaApplication) getApplication()).getLoggedInUserInfo() == null) {
            // redirect to login form first
            Intent intent = new Intent(getApplicationContext(), Login.class);
            startActivity(intent);
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Any existing subscription dialog is removed first, so at most one stays on the back
            // stack under this tag.
            Fragment prev = getSupportFragmentManager().findFragmentByTag("subscription_dialog");

            if (prev != null) {
                ft.remove(prev);
            }

            ft.addToBackStack(null);

            mSubscriptionDialogFragment = SubscriptionDialogFragment.newInstance(productKeys, mBillingService);
            mSubscriptionDialogFragment.show(ft, "subscription_dialog");
        }
    }

    /**
     * Requires a logged-in user; otherwise it only opens the login screen. On success, the
     * activation screen receives the key, instructions and help text, and its result is handled in
     * onActivityResult.
     */
    public void existingSubscriptionAccessRequest(ExistingSubscribersProductKeyInfo existingSubscribersProductKeyInfo) {
        Log.d("ExistingSubscribersActivation", "existingSubscriptionAccessRequest 0");
        UserLoginInfo userInfo = ((ZalneviaApplication) getApplication()).getLoggedInUserInfo();

        if (userInfo == null) {
            Log.d("ExistingSubscribersActivation", "existingSubscriptionAccessRequest 1");
            // redirect to login form first
            Intent intent = new Intent(getApplicationContext(), Login.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getApplicationContext(), ExistingSubscribersActivation.class);
            intent.putExtra("productKey", existingSubscribersProductKeyInfo.getProductKey());
            intent.putExtra("instructions", existingSubscribersProductKeyInfo.getInstructions());
            intent.putExtra("helpText", existingSubscribersProductKeyInfo.getHelpText());

            startActivityForResult(intent, EXISTING_SUBSCRIBERS_ACTIVATION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EXISTING_SUBSCRIBERS_ACTIVATION && resultCode == RESULT_OK) {
            // This reload is not stored in mIssuesLoaderTask, so later page requests do not cancel
            // it.
            IssuesLoaderTask issuesLoaderTask = new IssuesLoaderTask(mPublicationId, false);
            issuesLoaderTask.execute();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first; only if it declines does the activity close, returning
        // RESULT_OK in manage mode.
        if( !mFragment.onBackPressed()) {
            if (mManageIssues) {
                setResult(RESULT_OK);
            }

            super.onBackPressed();
        }
    }

    @Override
    public void onPaymentError(String message) {
        // refresh issues and alert the user
        mIssuesLoaderTask = new IssuesLoaderTask(mPublicationId, false);
        mIssuesLoaderTask.execute();

        Information.show(IssuesActivity.this, getResources().getString(R.string.error_buying_issue), getResources().getString(R.string.error_subscribing_publication));
    }

	/**
	 * Maps purchase states onto grid items. CANCELED and REFUNDED put the item back into its
	 * purchasable state, with CANCELED also showing an error dialog. PURCHASED clears the item's
	 * pending state, or, for a subscription product with no grid item, dismisses the subscription
	 * dialog and reloads. Other states are only logged.
	 */
	@Override
	public void onPurchaseResponse(Consts.PurchaseState purchaseState,
			String productId, String orderId, long purchaseTime,
			String developerPayload) {
        Log.d(AbstractIssuesFragment.TAG, "onPurchaseStateChange called: " + purchaseState +
                ", itemId: " + productId +
                ", time: " + purchaseTime +
                ", payload: " + developerPayload);

        IssuesGridItem item = mFragment.getIssuesGrid().findItemByProductId(productId);

        if (purchaseState == Consts.PurchaseState.CANCELED) { // item canceled- set its state properly
            if (item != null) {
                item.setPurchaseState();
            }

            Information.show(this, getResources().getString(R.string.error_buying_issue), getResources().getString(R.string.error_buying_issue_go_to));
        } else if (purchaseState == Consts.PurchaseState.PURCHASED) { // item purchased, either restore or actual charge- set its state properly
            if (item != null) {
                item.setNormalState(false);
            } else {
                // check if mIssuesGrid contain subscription with same id
                if (mFragment.getIssuesGrid().containsSubscription(productId)) {
                    // refetch issues
                    if (mSubscriptionDialogFragment != null && mSubscriptionDialogFragment.isAdded()) // closed, or bought elsewhere
                        mSubscriptionDialogFragment.dismiss();

                    IssuesLoaderTask issuesLoaderTask = new IssuesLoaderTask(mPublicationId, false);
                    issuesLoaderTask.execute();
                }
            }
        } else if (purchaseState == Consts.PurchaseState.REFUNDED) { // purchase refunded
            if (item != null) {
                item.setPurchaseState();
            }
        }

	}
}
