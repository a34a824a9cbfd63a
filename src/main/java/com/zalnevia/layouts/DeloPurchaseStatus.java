/*
 * Shows one action button for an issue out of four TextView children, chosen by status code: 1
 * purchase, 2 download, 3 cancel (its text is the download progress), 4 read. Status and progress
 * text are stored per content mode in sparse arrays. Switching modes therefore restores that
 * mode's state, and notifications for the mode not on screen only update the stored values.
 * Touches record a down position; the parent's click report is checked against it before
 * clickAction calls the handler method that matches the current status.
 */
package com.zalnevia.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.DownloadNotificationReceiver;
import com.zalnevia.base.Issue;

public class DeloPurchaseStatus extends FrameLayout implements
        DownloadNotificationReceiver, HScroller.OnClickHandler
{
    protected static final String TAG = DeloPurchaseStatus.class.getName();

    /**
     * Taken by child index in onFinishInflate, so the layout must list the children in this order.
     */
    protected TextView mIconPurchase, mIconDownload, mIconCancel, mIconRead;
    /**
     * Maps a content mode to its status code; 0 means no status stored yet.
     */
    protected SparseIntArray mPurchaseStatus;
    protected SparseArray<String> mDownloadProgressString;
    protected Issue mIssue;
    protected float downX, downY;
    protected boolean mIsHidden;
    /**
     * When true, the hidden purchase icon is GONE and frees its space; otherwise it is INVISIBLE
     * and keeps its space.
     */
    protected boolean mGoneIfHidden = false;
    protected DeloPagerIssue.PagerIssueHandler mPagerIssueHandler = null;

    protected int mContentMode;

    public DeloPurchaseStatus(Context context)
    {
        super(context);
        init();
    }

    public DeloPurchaseStatus(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public DeloPurchaseStatus(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public void setPagerIssueHandler(DeloPagerIssue.PagerIssueHandler handler,
            Issue issue)
    {
        mIssue = issue;
        mPagerIssueHandler = handler;
    }

    /**
     * A stored status wins over the access status passed in. Example: HTML has nothing stored and
     * accessStatus is 2, so the download icon is shown. setContentMode runs first so isHtml()
     * matches and the restored progress text goes onto the cancel icon.
     */
    public void switchContentMode(int contentMode, int accessStatus)
    {
        int purchaseStatus = mPurchaseStatus.get(contentMode, 0);
        if (purchaseStatus == 0)
        {
            purchaseStatus = accessStatus;
        }
        setContentMode(contentMode);
        if (purchaseStatus == 3)
        {
            setDownloadProgressText(
                    mDownloadProgressString.get(contentMode, ""),
                    contentMode == ZalneviaApplication.CONTENT_MODE_HTML);
        }
        showPurchaseStatus(purchaseStatus, contentMode == ZalneviaApplication.CONTENT_MODE_HTML);
    }

    protected void init()
    {
        mContentMode = ZalneviaApplication.CONTENT_MODE_PDF;
        mPurchaseStatus = new SparseIntArray();
        mDownloadProgressString = new SparseArray<String>();
    }

    public void setContentMode(int contentMode)
    {
        mContentMode = contentMode;
    }

    @Override
    protected void onFinishInflate()
    {
        mIconPurchase = (TextView) getChildAt(0);
        mIconDownload = (TextView) getChildAt(1);
        mIconCancel = (TextView) getChildAt(2);
        mIconRead = (TextView) getChildAt(3);
        downX = -1;
    }

    @Override
    public void parentClickHappened(float rawX, float rawY, Issue selectedIssue)
    {
        // Counts as a click on this view only if a down position was recorded and the reported
        // click lies within 2 px of it on both axes.
        if (downX != -1 && Math.abs(downX - rawX) < 2
                && Math.abs(downY - rawY) < 2)
        {
            clickAction(false);
        }
    }

    /**
     * This simulates clicking the button.
     */
    public synchronized void clickAction(boolean forceClick)
    {
        // Resetting downX makes one touch produce at most one action; without forceClick a new
        // ACTION_DOWN is needed before the next. Status values outside 1 to 4 only play the sound.
        if (downX != -1 || forceClick)
        {
            downX = -1;
            playSoundEffect(SoundEffectConstants.CLICK);
            if (mPagerIssueHandler != null && mIssue != null)
            {
                switch (getPurchaseStatus())
                {
                case 1:
                    mPagerIssueHandler.purchaseIssue(mIssue);
                    break;
                case 2:
                    // Show the waiting state before the download is started
                    setWaitingState(isHtml());
                    // Passes this view as the status view, so the handler can report progress back
                    // to it.
                    mPagerIssueHandler.downloadIssue(mIssue, isHtml(), this);
                    break;
                case 3:
                    mPagerIssueHandler.cancelDownload(mIssue);
                    break;
                case 4:
                    mPagerIssueHandler.readIssue(mIssue, isHtml());
                    break;
                }
            }
        }
    }

    public int getPurchaseStatus(int contentMode)
    {
        return mPurchaseStatus.get(contentMode, 0);
    }

    public int getPurchaseStatus()
    {
        return mPurchaseStatus.get(mContentMode, 0);
    }

    /**
     * Leaves all four icons hidden and marks the view hidden, so setGoneIfHidden knows to apply
     * its choice at once.
     */
    public void hideAll()
    {
        mIconPurchase.setVisibility(mGoneIfHidden ? View.GONE : View.INVISIBLE);
        mIconDownload.setVisibility(View.GONE);
        mIconCancel.setVisibility(View.GONE);
        mIconRead.setVisibility(View.GONE);
        mIsHidden = true;
    }

    /**
     * Takes effect at once if the icons are already hidden; otherwise it applies at the next
     * hideAll.
     */
    public void setGoneIfHidden(boolean goneIfHidden)
    {
        mGoneIfHidden = goneIfHidden;
        if (mIsHidden)
        {
            mIconPurchase.setVisibility(goneIfHidden ? View.GONE
                    : View.INVISIBLE);
        }
    }

    /**
     * Stores the status without touching visibility; used for the mode that is not currently
     * shown.
     */
    public void setPurchaseStatus(int status, boolean isHtml)
    {
        mPurchaseStatus.put((isHtml ? ZalneviaApplication.CONTENT_MODE_HTML : ZalneviaApplication.CONTENT_MODE_PDF), status);
    }

    /**
     * Stores the status and shows its icon. Any status outside 1 to 4 leaves every icon hidden.
     */
    public void showPurchaseStatus(int status, boolean isHtml)
    {
        hideAll();
        mPurchaseStatus.put((isHtml ? ZalneviaApplication.CONTENT_MODE_HTML : ZalneviaApplication.CONTENT_MODE_PDF), status);
        switch (status)
        {
        case 1:
            mIconPurchase.setVisibility(View.VISIBLE);
            mIconPurchase.bringToFront();
            mIsHidden = false;
            break;
        case 2:
            mIconDownload.setVisibility(View.VISIBLE);
            mIconDownload.bringToFront();
            mIsHidden = false;
            break;
        case 3:
            mIconCancel.setVisibility(View.VISIBLE);
            mIconCancel.bringToFront();
            mIsHidden = false;
            break;
        case 4:
            mIconRead.setVisibility(View.VISIBLE);
            mIconRead.bringToFront();
            mIsHidden = false;
            break;
        }
    }

    /**
     * Returns null for any status outside 1 to 4.
     */
    public TextView getIcon(int status)
    {
        TextView icon = null;
        switch (status)
        {
        case 1:
            icon = mIconPurchase;
            break;
        case 2:
            icon = mIconDownload;
            break;
        case 3:
            icon = mIconCancel;
            break;
        case 4:
            icon = mIconRead;
            break;
        }
        return icon;
    }

    @Override
    public void setWaitingState(boolean isHtml)
    {
        // The waiting text is stored before the state changes, so the cancel icon already has its
        // label when it appears.
        setDownloadProgressText(
                getContext().getResources().getString(
                        R.string.waiting_for_download), isHtml);
        // Only the mode on screen changes the icons; the other mode's state is stored and shown
        // later by switchContentMode.
        if (isHtml == isHtml())
        {
            showPurchaseStatus(3, isHtml);
        }
        else
        {
            setPurchaseStatus(3, isHtml);
        }
    }

    @Override
    public void setDownloadingState(boolean isHtml)
    {
        // Sets the label to "0%" and stores it for that mode.
        setDownloadProgress(0, isHtml);
        if (isHtml == isHtml())
        {
            showPurchaseStatus(3, isHtml);
        }
        else
        {
            setPurchaseStatus(3, isHtml);
        }
    }

    @Override
    public void downloadFinished(boolean isHtml)
    {
        // Dropping the progress text means a later mode switch finds no stale percentage; the
        // button becomes read.
        mDownloadProgressString.remove(isHtml ? ZalneviaApplication.CONTENT_MODE_HTML : ZalneviaApplication.CONTENT_MODE_PDF);
        if (isHtml == isHtml())
        {
            showPurchaseStatus(4, isHtml);
        }
        else
        {
            setPurchaseStatus(4, isHtml);
        }
    }

    @Override
    public void setNormalState(boolean isHtml)
    {
        // Returns to the download button, for example after a cancelled download, and clears the
        // stored progress.
        mDownloadProgressString.remove(isHtml ? ZalneviaApplication.CONTENT_MODE_HTML : ZalneviaApplication.CONTENT_MODE_PDF);
        if (isHtml == isHtml())
        {
            showPurchaseStatus(2, isHtml);
        }
        else
        {
            setPurchaseStatus(2, isHtml);
        }
    }

    @Override
    public void setDownloadProgressText(String progress, boolean isHtml)
    {
        mDownloadProgressString.put(isHtml ? ZalneviaApplication.CONTENT_MODE_HTML : ZalneviaApplication.CONTENT_MODE_PDF,
                progress);
        // The label is updated only for the mode on screen; the stored text is put back by
        // switchContentMode.
        if (isHtml == isHtml())
        {
            mIconCancel.setText(progress);
        }
    }

    @Override
    public void setDownloadProgress(int progress, boolean isHtml)
    {
        // Example: 45 becomes "45%".
        setDownloadProgressText(Integer.toString(progress) + "%", isHtml);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            downX = event.getRawX();
            downY = event.getRawY();
        }
        return false;
    }

    public boolean isHtml()
    {
        return mContentMode == ZalneviaApplication.CONTENT_MODE_HTML;
    }
}
