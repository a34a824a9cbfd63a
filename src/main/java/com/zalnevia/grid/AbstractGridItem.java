/*
 * Base view for grid items that show a cover image, a download progress bar and an action button.
 * None of its view fields are assigned in this class; setDownloadProgress needs mImageView,
 * mDownloadProgressText and mDownloadProgressView to be non-null before it is called. Subclasses
 * define how the action button reacts to each ActionState.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevia.base.DownloadNotificationReceiver;

/**
 * Abstract class, common for all grid item views.
 */
public abstract class AbstractGridItem extends RelativeLayout implements DownloadNotificationReceiver{
	
	protected ImageView mImageView;
    protected TextView mSubtitleView;
    protected RelativeLayout mProgressView;
    protected RelativeLayout mProgressCircle;
    protected TextView mProgressCircleText;
    protected TextView mTitleView;
    protected TextView mDownloadProgressText;
    protected TextView mDownloadProgressDescription;
    protected TextView mActionButton;
    protected RelativeLayout mDownloadProgressView;
    /**
     * Listener stored by setIssuesGridListener for use by subclasses.
     */
    protected IssuesGrid.Listener mListener;
    protected ActionState mActionState;
	
    public AbstractGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setIssuesGridListener(IssuesGrid.Listener listener) {
        mListener = listener;
    }
    
    @Override
    public void setDownloadProgress(int progress, boolean isHtml)
    {
        // Clamps the value to 0 to 100, so -5 becomes 0 and 130 becomes 100.
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
        	progress = 100;
        }
        mDownloadProgressText.setText(progress + " %");
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mDownloadProgressView.getLayoutParams();
        // The bar's left margin grows with progress as a share of the image width; a 200 pixel
        // image at 45 percent gives 90 pixels.
        int marginLeft = mImageView.getWidth() * progress / 100;
        // Eight pixels are converted to dp for the other margins; at 320 dpi this gives 4.
        int margin = (int) convertPixelsToDp(8, this.getContext());
        layoutParams.setMargins(marginLeft, margin, margin, margin);
        mDownloadProgressView.setLayoutParams(layoutParams);
    }
    
    @Override
    public void setDownloadProgressText(String progress, boolean isHtml)
    {
        mDownloadProgressText.setText(progress);
    }

    
    /**
     * Divides by densityDpi / 160, so at 480 dpi 8 pixels become about 2.67 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
    	Resources resources = context.getResources();
    	DisplayMetrics metrics = resources.getDisplayMetrics();
    	return px / (metrics.densityDpi / 160f);
    }
    
    /**
     * Represents states of the action button.
     */
    protected enum ActionState
    {
    	PURCHASE_ISSUE,
    	TRANSFER_ISSUE,
    	CANCEL_ISSUE_TRANSFER,
    	READ_ISSUE,
    	REMOVE_ISSUE,
    	WAITING_FOR_PURCHASE
    	
    }
    
    /**
     * Subclasses update the action button to match the given state.
     */
    protected abstract void setActionState(ActionState newActionState);
}
