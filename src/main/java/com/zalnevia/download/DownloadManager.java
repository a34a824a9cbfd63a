/*
 * Runs issue downloads one at a time as a started Android service. Requests come in through
 * download() or through the static initial* fields, which request() copies into a keyed map so
 * onStartCommand can queue them once the service exists. A single DownloadThread, started by the
 * first start command, takes items from the shared queue under mDownloadQueueLock and exposes the
 * running one through mCurrentDownload under mCurrentDownloadLock. When the queue is empty it
 * posts stopSelf back to the thread that created it. The cancel methods act on both the current
 * download and the queue and report each canceled item to the dispatcher.
 */
package com.zalnevia.download;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseArray;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.Issue;
import com.zalnevia.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A service that downloads queued issues one after another on a
 * background thread and stops itself when the queue is empty.
 */

public class DownloadManager extends OrmLiteBaseService<DatabaseHelper> {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service
     * instance is alive.
     */
    private static DownloadManager mInstance = null;
    private final Object mDownloadQueueLock = new Object();
    private final List<DownloadInfo> mDownloadQueue = new ArrayList<DownloadInfo>();
    private DownloadThread mThread;

	ZalneviaApplication mApp;

    /**
     * Read only by request() when it builds a DownloadInfo, so they must hold the wanted values
     * before request() is called.
     */
    public static boolean initialIsHtml;
    public static int initialPackageSize;

    public static DownloadManager getInstance() {
        return mInstance;
    }

    // initial download
    public static Issue initialIssue;
    public static String initialPublicationId;

    private AsynDownload mCurrentDownload;
    private final Object mCurrentDownloadLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();

	    mApp = (ZalneviaApplication) getApplicationContext();

        mThread = new DownloadThread(this);
        mInstance = this;

    }

    // Requests taken from the initial* fields, each keyed by the start intent that carries its key;
    // a second startService can come before onCreate, so the fields alone would lose the first.
    private static final SparseArray<DownloadInfo> sRequests = new SparseArray<DownloadInfo>();
    /**
     * Pre-incremented before use, so the first key is 1 and 0 is never stored; an intent without
     * the extra looks up key 0 in onStartCommand and finds nothing.
     */
    private static int sRequestKey;

    /** Takes the request in the initial* fields for the start command of this intent. */
    public static Intent request(Intent intent) {
        synchronized (sRequests) {
            sRequests.put(++sRequestKey, new DownloadInfo(initialIssue, initialPublicationId, initialIsHtml, initialPackageSize));
            return intent.putExtra("download_request", sRequestKey);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // kill and empty queue
        if(mThread.isAlive())
            cancelAll();

        mThread.interrupt();

        // clear instance
        mInstance = null;
	    initialIssue = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // do we have initial download?
        DownloadInfo info;
        synchronized (sRequests) {
            // START_STICKY lets the system restart the service with a null intent; that case maps
            // to key 0 and queues nothing.
            int key = intent == null ? 0 : intent.getIntExtra("download_request", 0);
            info = sRequests.get(key);
            // Removing the entry means each stored request is queued at most once, even if the
            // same intent is delivered again.
            sRequests.remove(key);
        }
        if (info != null) {
            synchronized (mDownloadQueueLock) {
                mDownloadQueue.add(info);
            }
            mApp.downloadProgressDispatcher.update(info);
        }

        // The thread is created once per service instance and a Thread can be started only once,
        // so later start commands only add to the queue.
        if (mThread.getState() == Thread.State.NEW)
            mThread.start();

        return START_STICKY;
    }

    /**
     * Adds to the queue without starting the thread, and it uses mApp, so it needs onCreate to
     * have run.
     */
    public void download(Issue issue, String publicationId, boolean isHtml, int packageSize) {
        DownloadInfo info = new DownloadInfo(issue, publicationId, isHtml, packageSize);

        // add to queue
        synchronized (mDownloadQueueLock) {
            mDownloadQueue.add(info);
        }

        mApp.downloadProgressDispatcher.update(info);
    }

    public void cancelDownload(int issueId) {
        // check in current download
        synchronized (mCurrentDownloadLock) {
            if(mCurrentDownload != null && mCurrentDownload.getIssueId() == issueId) {
                mCurrentDownload.cancel();
                mApp.downloadProgressDispatcher.notify(mCurrentDownload.getDownloadInfo(), true);
            }
        }

        // check in queue
        synchronized (mDownloadQueueLock) {
            // The i-- after a removal keeps the index on the element that moved down; example:
            // queue [5, 7, 5] and id 5 removes index 0, rechecks index 0 (now 7), then removes the
            // 5 at index 1.
            for(int i = 0; i < mDownloadQueue.size(); ++i) {
                if(mDownloadQueue.get(i).getIssue().getId() == issueId) {
                    mApp.downloadProgressDispatcher.notify(mDownloadQueue.get(i), true);
                    mDownloadQueue.remove(i--);
                }
            }
        }

        // kill all listeners - this is stopped by user, so no elements should be in queue
        mApp.downloadProgressDispatcher.unregister(issueId);
    }

    /**
     * Unlike cancelDownload, it unregisters listeners before notifying, both for the current item
     * and for each queued item; the queue is emptied from the front while its lock is held.
     */
    public void cancelAll() {
        // cancel the current download
        synchronized (mCurrentDownloadLock) {
            if(mCurrentDownload != null) {
                mCurrentDownload.cancel();
                mApp.downloadProgressDispatcher.unregister(mCurrentDownload.getIssueId());
                mApp.downloadProgressDispatcher.notify(mCurrentDownload.getDownloadInfo(), true);
            }
        }

        // empty queue - send canceled state
        synchronized (mDownloadQueueLock) {
            while(!mDownloadQueue.isEmpty()) {
                mApp.downloadProgressDispatcher.unregister(mDownloadQueue.get(0).getIssue().getId());
                mApp.downloadProgressDispatcher.notify(mDownloadQueue.get(0), true);
                mDownloadQueue.remove(0);
            }
        }
    }

    public AsynDownload getCurrentDownload() {
        synchronized (mCurrentDownloadLock) {
            return mCurrentDownload;
        }
    }

    private class DownloadThread extends Thread {
        private final DownloadManager mManager;
        private final Handler mHandler;

        public DownloadThread(DownloadManager manager) {
            mManager = manager;
            // Created in the constructor, which runs in onCreate, so the Handler is bound to that
            // thread's looper and stopSelf runs there rather than on this worker thread.
            mHandler = new Handler();
        }

        @Override
        public void run() {
            super.run();

            // The size check outside the lock is only a loop guard; the isEmpty check under the
            // lock decides, because a cancel can empty the queue between the two.
            while (mDownloadQueue.size() > 0) {
                // create download object
	            AsynDownload download;
                synchronized (mDownloadQueueLock) {
	                if (mDownloadQueue.isEmpty()) break;
	                download = new AsynDownload(mDownloadQueue.remove(0), (ZalneviaApplication) getApplicationContext(), DownloadManager.this);
                }

	            // update current
                synchronized (mCurrentDownloadLock) {
                    // Publishing the download under its lock lets cancelDownload and cancelAll
                    // reach it while start() runs; it is cleared as soon as start() returns.
                    mCurrentDownload = download;
                }

	            // run download
                download.start();

	            // clear current
                synchronized (mCurrentDownloadLock) {
                    mCurrentDownload = null;
                }
            }

            // stop service
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mManager.stopSelf();
                }
            });
        }
    }
}
