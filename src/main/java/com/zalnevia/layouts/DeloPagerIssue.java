/*
 * Shows one issue as a pager item: a date or title label with a PDF or HTML icon, a thumbnail over
 * a progress bar, and a DeloPurchaseStatus child that holds the purchase and download buttons.
 * onFinishInflate must run first, because every setter uses the child views it looks up there.
 * setIssue stores the issue, passes the handler to the status child, sets the label and calls
 * setContentMode, which picks the icon, loads the thumbnail and hides the status child when HTML
 * is asked for but missing. Download notifications pass straight to the status child. A click from
 * the parent scroller reaches the status child only for the matching issue.
 */
package com.zalnevia.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.DownloadNotificationReceiver;
import com.zalnevia.base.Issue;
import com.zalnevia.base.Page;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.helpers.Misc;

import java.util.regex.Pattern;

public class DeloPagerIssue extends RelativeLayout implements
        DownloadNotificationReceiver, HScroller.OnClickHandler
{
        
    /**
     * Callbacks the status child calls when its button is clicked; the handler given to
     * setIssue(Issue, ...) is passed through to it.
     */
    public static interface PagerIssueHandler
    {
        public void issueSelected(Issue issue);
        public void purchaseIssue(Issue issue);
        public void downloadIssue(Issue issue, boolean isHtml, DeloPurchaseStatus purchaseStatus);
        public void cancelDownload(Issue issue);
        public void readIssue(Issue issue, boolean isHtml);
    }

    protected static final Pattern TITLE_SPLIT_REGEXP = Pattern
            .compile("\\s*,\\s*");
    protected static final String TAG = DeloPagerIssue.class.getName();

    /**
     * Raw screen position of the last ACTION_DOWN; onFinishInflate sets downX to -1, meaning no
     * touch has been seen yet.
     */
    protected float downX, downY;
    protected DIssue mDissue;
    protected Issue mIssue;
    protected DeloPurchaseStatus mPurchaseStatus = null;
    protected TextView mTextContainer = null;
    protected ProgressBar mProgressBar = null;
    protected ImageView mThumbnail = null;
    protected ImageView mGradient = null;
    protected ImageLoadingListener mImageLoadingListener = null;
    /**
     * True when the thumbnail sits directly in a RelativeLayout; the thumbnail is then drawn
     * semi-transparent with the status child above it.
     */
    protected boolean mIsCompact = false;
    protected int mContentMode = ZalneviaApplication.CONTENT_MODE_PDF;

    public DeloPagerIssue(Context context)
    {
        super(context);
    }

    public DeloPagerIssue(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DeloPagerIssue(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /**
     * Any value other than the HTML constant falls back to PDF. The thumbnail is reloaded because
     * the HTML mode may use a different image or the no-HTML placeholder.
     */
    public void setContentMode(int contentMode)
    {
        if (contentMode == ZalneviaApplication.CONTENT_MODE_HTML)
        {
            mContentMode = ZalneviaApplication.CONTENT_MODE_HTML;
            mTextContainer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.loadedarticlehtmlicon, 0, 0, 0);
        }
        else
        {
            mContentMode = ZalneviaApplication.CONTENT_MODE_PDF;
            mTextContainer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.loadedarticlepdficon, 0, 0, 0);
        }
        loadThumbnail();
        mPurchaseStatus.setVisibility(displayNoHtml() ? INVISIBLE : VISIBLE);
        mPurchaseStatus.setContentMode(mContentMode);
    }
    
    /**
     * Differs from setContentMode in passing the issue's access status for the requested mode, so
     * the status child has a value to show when it has stored none for that mode; mIssue must be
     * set.
     */
    public void switchContentMode(int contentMode, boolean isUserLoggedIn)
    {
        if (contentMode == ZalneviaApplication.CONTENT_MODE_HTML)
        {
            mContentMode = ZalneviaApplication.CONTENT_MODE_HTML;
            mTextContainer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.loadedarticlehtmlicon, 0, 0, 0);
        }
        else
        {
            mContentMode = ZalneviaApplication.CONTENT_MODE_PDF;
            mTextContainer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.loadedarticlepdficon, 0, 0, 0);
        }
        loadThumbnail();
        mPurchaseStatus.setVisibility(displayNoHtml() ? INVISIBLE : VISIBLE);
        mPurchaseStatus.switchContentMode(contentMode, mIssue.getAccessStatus(isUserLoggedIn, contentMode));
    }

    public boolean hasHtmlContent()
    {
        return mIssue != null && mIssue.hasHtmlContent();
    }
    
    /**
     * Switches between the loaded thumbnail and the progress bar. The bringToFront order puts the
     * gradient above the thumbnail and, in the compact layout, the status child above both.
     */
    private void showThumbnail(boolean showThumbnail)
    {
        if (showThumbnail)
        {
            mProgressBar.setVisibility(View.GONE);
            mThumbnail.setVisibility(View.VISIBLE);
            mThumbnail.bringToFront();
            mGradient.setVisibility(View.VISIBLE);
            mGradient.bringToFront();
            if (mIsCompact)
            {
                mPurchaseStatus.bringToFront();
            }
        }
        else
        {
            mThumbnail.setVisibility(View.GONE);
            mGradient.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.bringToFront();
        }
        // Runs in both branches so the images never take clicks themselves and touches still reach
        // this view and its parent.
        mThumbnail.setClickable(false);
        mGradient.setClickable(false);
    }

    @Override
    protected void onFinishInflate()
    {
        downX = -1;
        mPurchaseStatus = (DeloPurchaseStatus) findViewById(R.id.delopager_item_purchasestatus);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mThumbnail = (ImageView) findViewById(R.id.delopager_item_thumbnail);
        mIsCompact = mThumbnail.getParent() instanceof RelativeLayout;
        mGradient = (ImageView) findViewById(R.id.delopager_item_gradient);
        mTextContainer = (TextView) findViewById(R.id.delopager_item_datetext);
        // The progress bar stays up until a thumbnail load finishes and calls showThumbnail(true).
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.bringToFront();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            downX = event.getRawX();
            downY = event.getRawY();
        }
        // Returning false leaves the event unconsumed, so the enclosing scroller keeps handling
        // the gesture and later reports the click through parentClickHappened.
        return false;
    }

    public void setText(String text)
    {
        mTextContainer.setText(text);
    }

    public void setText(SpannableString text)
    {
        mTextContainer.setText(text);
    }

    public void setText(SpannableStringBuilder text)
    {
        mTextContainer.setText(text);
    }

    /**
     * In HTML mode the HTML thumbnail is tried first and the ordinary thumbnail is the fallback.
     * The result is an empty string when there is no issue or no thumbnail page.
     */
    protected String getThumbnailUrl()
    {
        String url = "";
        if (mIssue != null)
        {
            Page thumb = null;
            if (mContentMode == ZalneviaApplication.CONTENT_MODE_HTML)
            {
                thumb = mIssue.getHtmlThumbnail();
            }
            if (thumb == null)
            {
                thumb = mIssue.getThumbnail();
            }
            if (thumb != null)
            {
                url = thumb.getThumbnailUrl(
                        ZalneviaApplication.ISSUES_THUMBNAIL_SIZE[0],
                        ZalneviaApplication.ISSUES_THUMBNAIL_SIZE[1], true);
            }
        }
        return url;
    }

    /**
     * True only for HTML mode on an issue without HTML content. In that case the placeholder image
     * is shown, the status child is hidden and parent clicks are ignored.
     */
    protected boolean displayNoHtml()
    {
        return mContentMode == ZalneviaApplication.CONTENT_MODE_HTML && !hasHtmlContent();
    }

    protected void loadThumbnail()
    {
        if (displayNoHtml())
        {
            mThumbnail.setImageResource(R.drawable.no_html_thumbnail);
            showThumbnail(true);
            // Must follow showThumbnail(true), which has just made the gradient visible.
            mGradient.setVisibility(View.INVISIBLE);
        }
        else
        {
            // The listener scales the bitmap to the view's width before revealing it; only
            // onLoadingComplete does any work.
            ImageLoader.getInstance().displayImage(getThumbnailUrl(), mThumbnail,
                    new ImageLoadingListener()
                    {

                        @Override
                        public void onLoadingCancelled(String imageUri, View view)
                        {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bmp)
                        {
                            // If bmp is null, the exception is caught and the width stays 0.
                            int bWidth = 0;
                            try
                            {
                                bWidth = bmp.getWidth();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            final int bitmapWidth = bWidth;
                            int viewWidth = mThumbnail.getWidth();

                            // A width of zero means the view has not been measured yet, so the
                            // scale cannot be computed now.
                            if (viewWidth == 0)
                            {
                                // View not laid out yet, retry scaling a bit later
                                final ImageView thumbView = mThumbnail;
                                // Only one retry, after 100 ms. If the width is still zero then,
                                // the thumbnail stays hidden and the progress bar stays visible.
                                mThumbnail.postDelayed(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        int viewWidth = thumbView.getWidth();
                                        if (viewWidth != 0)
                                        {
                                            float factor = ((float) viewWidth) / ((float) bitmapWidth);
                                            Matrix m = new Matrix();
                                            m.postScale(factor, factor);
                                            thumbView.setImageMatrix(m);
                                            showThumbnail(true);
                                        }
                                    }
                                }, 100);
                            }
                            else
                            {
                                // The same factor scales both axes, so the aspect ratio is kept: a
                                // 480 px wide view and a 240 px wide bitmap give 2.0.
                                float factor = ((float) viewWidth) / ((float) bitmapWidth);
                                Matrix m = new Matrix();
                                m.postScale(factor, factor);
                                mThumbnail.setImageMatrix(m);
                                showThumbnail(true);
                            }
                            // Applied even when scaling was deferred to the retry; 180 out of 255
                            // leaves the thumbnail partly transparent.
                            if (mIsCompact)
                            {
                                try
                                {
                                    mThumbnail.setAlpha(180);
                                }
                                catch (Error e)
                                {
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                        {
                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view)
                        {
                        }

                    });
        }
    }

    /**
     * Sets up the item for an Issue: the label is the formatted issue date, and the handler is
     * wired into the status child before the mode is applied.
     */
    public void setIssue(Issue issue, PagerIssueHandler handler, int contentMode)
    {
        mIssue = issue;
        mPurchaseStatus.setPagerIssueHandler(handler, issue);
        setText(Misc.formatDeloDate1(issue.getDate()));
        setContentMode(contentMode);
        mPurchaseStatus.setVisibility(displayNoHtml() ? INVISIBLE : VISIBLE);
        try
        {
            // Exceptions from the image loader are logged, not thrown, so a failed thumbnail does
            // not stop the item from being set up.
            loadThumbnail();
        }
        catch (Exception e)
        {
            Log.d(TAG, "setIssue exception", e);
        }
    }

    /**
     * Sets up the item from a DIssue, labelled with its title. Only mDissue is stored, so the
     * thumbnail URL, the HTML check and getId still read whatever is in mIssue.
     */
    public void setIssue(DIssue dissue, PagerIssueHandler handler, int contentMode)
    {
        mDissue = dissue;
        setText(dissue.getTitle());
        setContentMode(contentMode);
        try
        {
            loadThumbnail();
        }
        catch (Exception e)
        {
            Log.d(TAG, "setIssue exception", e);
        }
    }

    public void setPurchaseStatus(int status, boolean isHtml)
    {
        mPurchaseStatus.showPurchaseStatus(status, isHtml);
    }

    public DownloadNotificationReceiver getPurchaseStatusView()
    {
        return mPurchaseStatus;
    }

    public Issue getIssue()
    {
        return mIssue;
    }

    /**
     * Returns the issue's id in place of the view id; mIssue must be set before this is called.
     */
    @Override
    public int getId()
    {
        return mIssue.getId();
    }

    private void refreshView()
    {
    }

    protected boolean isHtml()
    {
        return mContentMode == ZalneviaApplication.CONTENT_MODE_HTML;
    }
    
    /**
     * Each download notification is forwarded to the status child, which tracks PDF and HTML state
     * separately.
     */
    @Override
    public void setWaitingState(boolean isHtml)
    {
        mPurchaseStatus.setWaitingState(isHtml);
        refreshView();
    }

    @Override
    public void setDownloadingState(boolean isHtml)
    {
        mPurchaseStatus.setDownloadingState(isHtml);
        refreshView();
    }

    @Override
    public void downloadFinished(boolean isHtml)
    {
        mPurchaseStatus.downloadFinished(isHtml);
        refreshView();
    }

    @Override
    public void setNormalState(boolean isHtml)
    {
        mPurchaseStatus.setNormalState(isHtml);
        refreshView();
    }

    @Override
    public void setDownloadProgressText(String progress, boolean isHtml)
    {
        mPurchaseStatus.setDownloadProgressText(progress, isHtml);
        refreshView();
    }

    @Override
    public void setDownloadProgress(int progress, boolean isHtml)
    {
        mPurchaseStatus.setDownloadProgress(progress, isHtml);
        refreshView();
    }

    /**
     * The click is forwarded only when this item shows the selected issue and is not showing the
     * no-HTML placeholder.
     */
    @Override
    public void parentClickHappened(float rawX, float rawY, Issue selectedIssue)
    {
        if (mIssue.getId() == selectedIssue.getId() && !displayNoHtml())
        {
            mPurchaseStatus.parentClickHappened(rawX, rawY, selectedIssue);
        }
    }
}
