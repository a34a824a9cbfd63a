/*
 * Binds one issue's data to a grid cell and moves its single action button through purchase,
 * download, cancel and read states. The host calls addViews to create the action and gift buttons,
 * then setItemData. That loads the cover, fills the text views, picks a starting state from the
 * subscription status and the downloaded flag, and wires the click handlers. Each set...State
 * method toggles the progress views and calls setActionState, which stores the state in the
 * inherited mActionState that the click handler reads. Download and purchase work goes to the
 * inherited listener, and downloadFinished moves the item to the read state.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.dialog.Information;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.base.ProductKey;
import com.zalnevia.pdfviewer.PdfActivity;

public class IssuesGridItem extends AbstractGridItem {
		
    private TextView mDescriptionView;
    /**
     * Stays null until addViews inflates it; setItemData only wires its click handler when it
     * exists.
     */
    private ImageButton mGiftButton = null;
    private LinearLayout mButtonContainer;
    /**
     * Set by setItemData; the click handlers, downloadFinished and containsProductKey all read it,
     * so they need setItemData to have run first.
     */
    private IssueItem mIssueItem;
    
    /**
     * Application object cast from the context; its logged-in user info gates purchase, download
     * and gift actions.
     */
    private ZalneviaApplication mApp;
    
    private Context mContext;
    
	public IssuesGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mApp = (ZalneviaApplication)mContext.getApplicationContext();
    }

	@Override
    protected void onFinishInflate() {
		
		// Binds layout children into fields, most of them inherited, so the state methods can
		// toggle them; runs once after the XML layout is inflated.
		mImageView = (ImageView)findViewById(R.id.griditem_image);
		mProgressView = (RelativeLayout)findViewById(R.id.griditem_progress_view);
		mTitleView = (TextView)findViewById(R.id.griditem_title);
        mSubtitleView = (TextView)findViewById(R.id.griditem_subtitle);
        mDescriptionView = (TextView)findViewById(R.id.griditem_description);
        mButtonContainer = (LinearLayout)findViewById(R.id.button_container);
        mProgressCircle = (RelativeLayout)findViewById(R.id.progress_circle_view);
        mProgressCircleText = (TextView)findViewById(R.id.progress_circle_text);
        mDownloadProgressView = (RelativeLayout)findViewById(R.id.download_progress_view);
        mDownloadProgressText = (TextView)findViewById(R.id.download_progress_text);
        mDownloadProgressDescription = (TextView)findViewById(R.id.download_progress_description);
		
	}
	
	/**
	 * Divides by the density factor densityDpi / 160; at 320 dpi, 240 px becomes 120 dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    return px / (metrics.densityDpi / 160f);
	}
	
	/**
	 * Inverse of convertPixelsToDp: at 480 dpi the factor is 3, so 120 dp gives 360 px.
	 */
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    return dp * (metrics.densityDpi / 160f);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
	
	/**
	 * Creates the action and gift buttons in code and appends them to the button container; it
	 * must run before setItemData, whose state setup writes to mActionButton.
	 */
	public void addViews() {

		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mActionButton = (TextView)vi.inflate(R.layout.button_griditem, null);
		int buttonBaseWidth = (getResources().getDisplayMetrics().widthPixels);
		// The compound assignment truncates back to int: a 1000 px wide screen gives 350 px, which
		// stays under the 360 px cap at 480 dpi but is lowered to 240 px at 320 dpi.
		buttonBaseWidth *= 0.35f;
		if (buttonBaseWidth > convertDpToPixel(120, getContext())) {
			buttonBaseWidth = (int)convertDpToPixel(120, getContext());
		}
		
		// Height is a fixed 32 dp; the gift button below is a 32 dp square with a 10 dp left
		// margin.
		LinearLayout.LayoutParams actionButtonParams = new LinearLayout.LayoutParams(buttonBaseWidth,
				(int)convertDpToPixel(32, getContext()));
		mActionButton.setLayoutParams(actionButtonParams);
		
		mGiftButton = (ImageButton)vi.inflate(R.layout.button_griditem_gift, null);
		mGiftButton.setBackgroundResource(R.drawable.green_round_overlay);
		mGiftButton.setImageResource(R.drawable.ic_action_collections_marketplace);
		LinearLayout.LayoutParams giftButtonParams = new LinearLayout.LayoutParams((int)convertDpToPixel(32, getContext()),
				(int)convertDpToPixel(32, getContext()));
		giftButtonParams.setMargins((int)convertDpToPixel(10, getContext()), 0, 0, 0);
		mGiftButton.setLayoutParams(giftButtonParams);
		
		// The action button is added first, so the gift button sits after it in the container.
		mButtonContainer.addView(mActionButton);
		mButtonContainer.addView(mGiftButton);

	}
	
	/**
	 * Fills the cell from an issue and sets its starting state; addViews must have run, since
	 * handleState and the listener setup use mActionButton.
	 */
	public void setItemData(IssueItem issue) {
		
		// The loader's callbacks show the progress overlay when loading starts and hide it on
		// completion.
		ImageLoader.getInstance().displayImage(
			issue.getImageUrl(), mImageView, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					mProgressView.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					mProgressView.setVisibility(View.GONE);
					
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
		});

		String title = issue.getTitle();
		mTitleView.setText(title);
		
		String subtitle = issue.getSubtitle();
		// An empty or null subtitle leaves the view's current text as it was.
		if (!TextUtils.isEmpty(subtitle)) {
			mSubtitleView.setText(subtitle);

		}
		// The description is parsed as HTML so its markup is rendered as styled text.
		mDescriptionView.setText(Html.fromHtml(issue.getDescription()));
		
		mIssueItem = issue;
		
		// The subscription status sets an initial download or purchase state; a downloaded issue
		// then overrides it with the read state, so these two steps must stay in this order.
		handleState(mIssueItem.getSubscriptionStatus());
		
		if (issue.isDownloaded()) {
			setReadState();
		}
	
		mActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Purchasing and downloading need a logged-in user; without one the login screen
				// opens and the current state is kept.
				if ((mActionState == ActionState.PURCHASE_ISSUE || 
						mActionState == ActionState.TRANSFER_ISSUE) &&
						mApp.getLoggedInUserInfo() == null) {
					
					Intent loginIntent = new Intent(mContext, Login.class);
		            mContext.startActivity(loginIntent);
		            return;
				}
    			
				switch (mActionState) {
				case PURCHASE_ISSUE:
					// The waiting-for-purchase state is set before the product key is checked;
					// with a key, the purchase request goes to the listener by its product
					// identifier.
					setWaitingForPurchaseState();
					ProductKey productKey = mIssueItem.getProductKey();
					if (productKey == null) {
						Information.show(mContext, 
								getResources().getString(R.string.iap_information_caption),
								getResources().getString(R.string.error_purchase_issue));
					} else {
						mListener.requestPurchase(productKey.getProductIdentifier());
					}
					break;
				case TRANSFER_ISSUE:
					// Turns the button into a cancel button before the listener starts the
					// download, so a second tap cancels it.
					setWaitingState(false);
					mListener.startIssueDownload(mIssueItem.getPublicationId(), 
							mIssueItem.getIssueId());
					break;
				case CANCEL_ISSUE_TRANSFER:
					mListener.cancelIssueDownload(mIssueItem);
					break;				
				case READ_ISSUE:
					// Opens the PDF viewer with the issue's publication id and issue id as extras.
					Intent intent = new Intent(mContext, PdfActivity.class);
					intent.putExtra("publication_id", mIssueItem.getPublicationId());
					intent.putExtra("external_id", mIssueItem.getIssueId());
					mContext.startActivity(intent);
					break;
				// WAITING_FOR_PURCHASE and any other state ignore taps.
				default:
					break;
				}
			}
		});
		
		if (mGiftButton != null) {
			mGiftButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					
					// Gifting also needs a logged-in user; otherwise the login screen opens
					// instead.
					if (mApp.getLoggedInUserInfo() == null) {
						
						Intent loginIntent = new Intent(mContext, Login.class);
			            mContext.startActivity(loginIntent);			            
					} else {
						mListener.sendGift(mIssueItem.getIssueId());
					}
					
				}
			});
		}
	}
	
	// Maps the issue's subscription status code to the download or purchase state
	public void handleState(int subscriptionStatus) {
		// Codes 0, 1, 2, 6 and 7 give the download state, codes 3, 4, 5, 8 and 9 the purchase
		// state; any other code leaves the current state unchanged.
		switch (subscriptionStatus) {
		case 0:
		case 1:
		case 2:
		case 6:
		case 7:
			setNormalState(false);
			break;
		case 3:
		case 4:
		case 5:
		case 8:
		case 9:
			setPurchaseState();
			break;
		default:
			break;		
		}
	}
	
	@Override
	protected void setActionState(ActionState state) {
		
		// Records the state in the inherited field read by the click handler and sets the button's
		// left icon and label to match; an unlisted state changes nothing.
		switch (state) {
		case PURCHASE_ISSUE:
			super.mActionState = ActionState.PURCHASE_ISSUE;
			mActionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_content_buy, 
					0, 0, 0);
			mActionButton.setText(getResources().getString(R.string.action_purchase_issue));
			
			break;
		case TRANSFER_ISSUE:
			super.mActionState = ActionState.TRANSFER_ISSUE;
			mActionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_content_download, 
					0, 0, 0);
			mActionButton.setText(getResources().getString(R.string.action_download_issue));
			break;
		case CANCEL_ISSUE_TRANSFER:
			super.mActionState = ActionState.CANCEL_ISSUE_TRANSFER;
			mActionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_content_cancel, 
					0, 0, 0);
			mActionButton.setText(getResources().getString(R.string.action_cancel_issue_download));
			break;
		case READ_ISSUE:
			super.mActionState = ActionState.READ_ISSUE;
			mActionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_content_new, 
					0, 0, 0);
			mActionButton.setText(getResources().getString(R.string.action_download_read));
			break;
		case WAITING_FOR_PURCHASE:
			super.mActionState = ActionState.WAITING_FOR_PURCHASE;
			// Zero resource ids clear the icon while a purchase is pending.
			mActionButton.setCompoundDrawablesWithIntrinsicBounds(0, 
					0, 0, 0);
			mActionButton.setText(getResources().getString(R.string.action_wait_for_purchase_complete));
			break;
		default:
			break;		
		}
	}
	
	@Override
	public void setWaitingState(boolean isHtml) {
		// Shows the progress circle with a waiting message, hides the percentage views and makes
		// the button cancel the transfer.
		mProgressCircle.setVisibility(View.VISIBLE);
		mProgressCircleText.setText(mContext.getResources().getString(R.string.progress_dialog_waiting_for_download));
		mDownloadProgressView.setVisibility(View.GONE);
		mDownloadProgressText.setVisibility(View.GONE);
		mDownloadProgressDescription.setVisibility(View.GONE);
		
		setActionState(ActionState.CANCEL_ISSUE_TRANSFER);
	}
	
	@Override
	public void setDownloadingState(boolean isHtml) {

		mProgressCircle.setVisibility(View.GONE);
		mDownloadProgressView.setVisibility(View.VISIBLE);
		mDownloadProgressText.setVisibility(View.VISIBLE);
		// The percentage views replace the circle, with the text starting at 0 %.
		mDownloadProgressText.setText("0 %");
		mDownloadProgressDescription.setVisibility(View.VISIBLE);
		
		setActionState(ActionState.CANCEL_ISSUE_TRANSFER);
	}
	
	/**
	 * Same layout as the waiting state but with the pending message; cancelling stays possible.
	 */
	public void setPendingState() {
		mProgressCircle.setVisibility(View.VISIBLE);
		mProgressCircleText.setText(mContext.getResources().getString(R.string.progress_dialog_pending));
		mDownloadProgressView.setVisibility(View.GONE);
		mDownloadProgressText.setVisibility(View.GONE);
		mDownloadProgressDescription.setVisibility(View.GONE);
		
		setActionState(ActionState.CANCEL_ISSUE_TRANSFER);
	}
	
	@Override
	public void setNormalState(boolean isHtml) {

		mProgressCircle.setVisibility(View.GONE);
		mDownloadProgressView.setVisibility(View.GONE);
		mDownloadProgressText.setVisibility(View.GONE);
		mDownloadProgressDescription.setVisibility(View.GONE);
		
		setActionState(ActionState.TRANSFER_ISSUE);
	}
	
	/**
	 * Shows the circle with the purchase message; in this state taps on the button do nothing
	 * until another state is set.
	 */
	public void setWaitingForPurchaseState() {
		
		mProgressCircle.setVisibility(View.VISIBLE);
		mProgressCircleText.setText(mContext.getResources().getString(R.string.progress_dialog_waiting_for_purchase));
		mDownloadProgressView.setVisibility(View.GONE);
		mDownloadProgressText.setVisibility(View.GONE);
		mDownloadProgressDescription.setVisibility(View.GONE);
			
		setActionState(ActionState.WAITING_FOR_PURCHASE);
	}
	
	/**
	 * Hides every progress view and makes the button open the reader.
	 */
	public void setReadState() {
		
		mProgressCircle.setVisibility(View.GONE);
		mDownloadProgressView.setVisibility(View.GONE);
		mDownloadProgressText.setVisibility(View.GONE);
		mDownloadProgressDescription.setVisibility(View.GONE);

		
		setActionState(ActionState.READ_ISSUE);
	}
	
	public void setPurchaseState() {
		
		mProgressCircle.setVisibility(View.GONE);
		mDownloadProgressView.setVisibility(View.GONE);
		mDownloadProgressText.setVisibility(View.GONE);
		mDownloadProgressDescription.setVisibility(View.GONE);
		
		setActionState(ActionState.PURCHASE_ISSUE);
	}
	
	@Override
	public void downloadFinished(boolean isHtml) {
		// The read state is set before the listener is told, and the downloaded flag afterwards,
		// so a later setItemData with the same item starts in the read state.
		setReadState();
		
		if (mListener != null) {
			mListener.issueDownloaded(mIssueItem);
		}
		
		mIssueItem.setDownloaded(true);

	}
	
	/**
	 * Tells whether this cell's issue is sold under the given product identifier; an issue with no
	 * product key never matches, and the comparison is exact and case-sensitive.
	 */
	public boolean containsProductKey(String productKey) {
		ProductKey pKey = mIssueItem.getProductKey();
		if (pKey == null) {
			return false;
		}
		return pKey.getProductIdentifier().equals(productKey);
	}

}
