/*
 * Shows one issue's thumbnail together with a purchase and download status control, and passes
 * user taps and download progress between that control and a pager handler. Inflation looks up the
 * child views, decides whether the layout is compact and attaches click listeners to the status
 * icons. Callers then supply a handler and an issue; setIssue loads the thumbnail asynchronously,
 * scales it to the view width and only then reveals it along with a gradient overlay. Every
 * download notification received is forwarded unchanged to the status control.
 */
package com.zalnevia.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.DownloadNotificationReceiver;
import com.zalnevia.base.Issue;

public class DeloSupplementInfo extends LinearLayout implements DownloadNotificationReceiver {

    protected DeloPurchaseStatus mPurchaseStatus = null;
    protected ProgressBar mProgressBar = null;
    protected ImageView mThumbnail = null;
    protected Issue mIssue = null;
    protected DeloPagerIssue.PagerIssueHandler mPagerIssueHandler = null;
    /**
     * Set once in onFinishInflate; true when the thumbnail sits inside a RelativeLayout, which
     * changes what showThumbnail raises and whether the image is dimmed.
     */
    protected boolean mIsCompact = false;

    public DeloSupplementInfo(Context context) {
        super(context);
    }

    public DeloSupplementInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeloSupplementInfo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Valid only after onFinishInflate has run; before that mPurchaseStatus is null and this
     * throws.
     */
    public void setPurchaseStatusGoneIfHidden(boolean setGoneIfHidden) {
        mPurchaseStatus.setGoneIfHidden(setGoneIfHidden);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mThumbnail = (ImageView) findViewById(R.id.thumbnail);
        mPurchaseStatus = (DeloPurchaseStatus) findViewById(R.id.purchaseStatus);
        mIsCompact = (mThumbnail.getParent() instanceof RelativeLayout);
        setListeners();
    }

    /**
     * Icon 2 starts a download, icon 4 opens the issue and icon 3 cancels a download. Taps before
     * setPagerIssueHandler are ignored, and mIssue is passed as is, so it is null if setIssue has
     * not been called yet.
     */
    private void setListeners() {

        mPurchaseStatus.getIcon(2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mPagerIssueHandler != null)
                    mPagerIssueHandler.downloadIssue(mIssue, false, mPurchaseStatus);
            }
        });

        mPurchaseStatus.getIcon(4).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mPagerIssueHandler != null)
                    mPagerIssueHandler.readIssue(mIssue, false);
            }
        });

        mPurchaseStatus.getIcon(3).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mPagerIssueHandler != null)
                    mPagerIssueHandler.cancelDownload(mIssue);
            }
        });

    }

    public void setPagerIssueHandler(DeloPagerIssue.PagerIssueHandler handler) {
        mPagerIssueHandler = handler;
    }

    /**
     * Hides the loading spinner and raises the thumbnail. In compact mode the whole parent
     * container is shown and raised, and the status control is raised again so it stays above the
     * image. The gradient is raised last, so it ends up on top of the thumbnail.
     */
    private void showThumbnail() {

        mProgressBar.setVisibility(View.GONE);

        if (mIsCompact) {
            View v = (View) mThumbnail.getParent();
            v.bringToFront();
            v.setVisibility(View.VISIBLE);
            mPurchaseStatus.bringToFront();
        } else {
            mThumbnail.setVisibility(View.VISIBLE);
            mThumbnail.bringToFront();
        }

        View gradient = findViewById(R.id.gradient);
        gradient.setVisibility(View.VISIBLE);
        gradient.bringToFront();
    }

    public void setIssue(Issue issue) {

        mIssue = issue;

        // Any exception here, for example a null issue or thumbnail, is only logged; the spinner
        // then stays visible and the thumbnail stays hidden.
        try {

            String thumbUrl = mIssue.getThumbnail().getThumbnailUrl(ZalneviaApplication.ISSUES_THUMBNAIL_SIZE[0],
                    ZalneviaApplication.ISSUES_THUMBNAIL_SIZE[1], true);

            ImageLoader.getInstance().displayImage(thumbUrl, mThumbnail, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
                    final int bitmapWidth = bmp.getWidth();
                    final int thumbViewWidth = mThumbnail.getWidth();

                    // Width is zero before layout, so scaling would give zero. There is only one
                    // retry after 100 ms; if the width is still zero then, the thumbnail is never
                    // shown.
                    if (thumbViewWidth == 0) {
                        // view not laid out yet, try once more after a short delay
                        final ImageView thumbView = mThumbnail;
                        mThumbnail.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int thumbViewWidth = thumbView.getWidth();
                                if (thumbViewWidth != 0) {
                                    // Uniform scale that fits the bitmap width to the view width.
                                    // For example, a 300 px wide view and a 600 px bitmap give 0.5
                                    // on both axes, which keeps the aspect ratio.
                                    float scale = (float) thumbViewWidth / (float) bitmapWidth;
                                    Matrix matrix = new Matrix();
                                    matrix.postScale(scale, scale);
                                    thumbView.setImageMatrix(matrix);
                                    showThumbnail();
                                }
                            }
                        }, 100L);

                    } else {

                        float scale = (float) thumbViewWidth / (float) bitmapWidth;
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        mThumbnail.setImageMatrix(matrix);
                        showThumbnail();
                    }

                    // Applied at once, even while the delayed retry is still pending. The integer
                    // alpha runs from 0 to 255, so 180 leaves the image partly transparent; any
                    // error it throws is swallowed.
                    if (mIsCompact) {
                        try {
                            mThumbnail.setAlpha(180);
                        } catch (Error ignore) {
                        } catch (Exception ignore) {
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });

        } catch (Exception e) {
            Log.d("DeloSupplementInfo", "setIssue exception", e);
        }
    }

    /**
     * Exposes the status control through the receiver interface, so callers can send download
     * notifications to it directly instead of going through this layout.
     */
    public DownloadNotificationReceiver getPurchaseStatusView() {
        return mPurchaseStatus;
    }

    public void setPurchaseStatus(int purchaseStatus) {
        mPurchaseStatus.showPurchaseStatus(purchaseStatus, false);
    }

    public Issue getIssue() {
        return mIssue;
    }

    /**
     * This method and the five receiver methods after it pass the same arguments straight through
     * to the status control.
     */
    @Override
    public void setWaitingState(boolean isHtml) {
        mPurchaseStatus.setWaitingState(isHtml);
    }

    @Override
    public void setDownloadingState(boolean isHtml) {
        mPurchaseStatus.setDownloadingState(isHtml);
    }

    @Override
    public void downloadFinished(boolean isHtml) {
        mPurchaseStatus.downloadFinished(isHtml);
    }

    @Override
    public void setNormalState(boolean isHtml) {
        mPurchaseStatus.setNormalState(isHtml);
    }

    @Override
    public void setDownloadProgressText(String progressText, boolean isHtml) {
        mPurchaseStatus.setDownloadProgressText(progressText, isHtml);
    }

    @Override
    public void setDownloadProgress(int percentage, boolean isHtml) {
        mPurchaseStatus.setDownloadProgress(percentage, isHtml);
    }

}
