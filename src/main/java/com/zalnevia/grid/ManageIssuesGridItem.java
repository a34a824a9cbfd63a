/*
 * Shows one issue in the manage-issues grid, with its cover image, texts and two buttons, and
 * switches between a downloading layout and a read layout. onFinishInflate binds the layout's
 * views into fields, many of them inherited from AbstractGridItem. addViews then creates the
 * action and remove buttons and places them in the button container. setItemData must come after
 * addViews, because it resets the cell to the read state and attaches click handlers to both
 * buttons. Removing, cancelling and recalculating size are passed to mListener, and mActionState
 * decides what a click on the action button does.
 */
package com.zalnevia.grid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zalnevia.R;
import com.zalnevia.download.DownloadManager;
import com.zalnevia.pdfviewer.PdfActivity;

public class ManageIssuesGridItem extends AbstractGridItem {

	/**
	 * Issue last passed to setItemData; the click handlers, the delete dialog and downloadFinished
	 * read its id and title when they run.
	 */
	private ManageIssueItem mIssueItem;

	private LinearLayout mButtonContainer;
	private TextView mDescriptionView;
	/**
	 * Created in addViews rather than found in onFinishInflate, so it stays null until addViews
	 * has run.
	 */
	private ImageButton mRemoveButton;
	private TextView mSizeView;

	public ManageIssuesGridItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	} // constructor

	@Override
	protected void onFinishInflate() {
		mImageView = (ImageView) findViewById(R.id.issue_image);

		mProgressView = (RelativeLayout) findViewById(R.id.issue_progressView);

		mTitleView = (TextView) findViewById(R.id.issue_titleView);
		mSubtitleView = (TextView) findViewById(R.id.issue_subtitleView);
		mSizeView = (TextView) findViewById(R.id.issue_sizeView);
		mDescriptionView = (TextView) findViewById(R.id.issue_descriptionView);

		mDownloadProgressView = (RelativeLayout) findViewById(R.id.downloadProgressView);
		mDownloadProgressText = (TextView) findViewById(R.id.downloadProgress);
		mDownloadProgressDescription = (TextView) findViewById(R.id.download_status_Description);

		mProgressCircle = (RelativeLayout) findViewById(R.id.issue_updateProgressView);
		mProgressCircleText = (TextView) findViewById(R.id.progress_circle_Text);

		// addViews appends the buttons to this container, so onFinishInflate must have run before
		// addViews.
		mButtonContainer = (LinearLayout) findViewById(R.id.grid_item_btn_container);
	} // onFinishInflate

	/**
	 * Requires addViews to have run first, because setReadState and the listener setup both use
	 * mActionButton and mRemoveButton.
	 */
	public void setItemData(final ManageIssueItem issue) {
		mIssueItem = issue;

		ImageLoader imageLoader = ImageLoader.getInstance();
		// The loader is initialised with the default configuration on every call, using this
		// view's context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().build();

		// The spinner is shown when loading starts and hidden only on success; a failed or
		// cancelled load leaves it as it was.
		imageLoader.displayImage(issue.getImageUrl(), mImageView, options,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						mProgressView.setVisibility(View.VISIBLE);
					} // onLoadingStarted

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					} // onLoadingFailed

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						mProgressView.setVisibility(View.GONE);
					} // onLoadingComplete

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					} // onLoadingCancelled
				});

		mTitleView.setText(issue.getTitle());
		mSubtitleView.setText(issue.getSubtitle());
		mSizeView.setText(issue.getSize());
		mDescriptionView.setText(issue.getDescription());

		// The cell always returns to the read layout here, with the remove button and size visible
		// and the action set to READ_ISSUE.
		setReadState();

		mActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mActionState is read at click time, so this one listener cancels or opens
				// depending on the last setActionState call.
				switch (mActionState) {

				case CANCEL_ISSUE_TRANSFER:
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					// Every literal "{0}" in the message is replaced with the issue title.
					String delete_string = getResources().getString(
							R.string.confirm_delete_transfer_text).replace("{0}",
							mIssueItem.getTitle());
					// Both dialog buttons share one listener, which tells them apart by the which
					// argument.
					builder.setMessage(delete_string)
							.setPositiveButton(
									getResources().getString(R.string.confirm_delete_transfer_ok_button_text),
									confirmDeleteClickListener)
							.setNegativeButton(
									getResources().getString(R.string.confirm_delete_transfer_cancel_button_text),
									confirmDeleteClickListener).show();
					break;

				case READ_ISSUE:
					Intent intent = new Intent(getContext(), PdfActivity.class);
					// PdfActivity receives the publication's external id and the issue id under
					// these extra keys.
					intent.putExtra("publication_id", mIssueItem.getPublicationExternalId());
					intent.putExtra("external_id", mIssueItem.getIssueId());
					getContext().startActivity(intent);
					break;
				}
			}
		});

		mRemoveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal is passed to the listener together with the issue's html flag.
				mListener.removeIssue(mIssueItem.getIssueId(), mIssueItem.isHtml());
			} // onClick
		});
	} // setItemData

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Divides by densityDpi/160; for example at 320 dpi the factor is 2, so 64 px gives 32 dp.
		return px / (metrics.densityDpi / 160f);
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Multiplies by densityDpi/160; for example at 240 dpi, 32 dp gives 48 px.
		return dp * (metrics.densityDpi / 160f);
	}

	/**
	 * Each call inflates a new action button and remove button and appends them to the container
	 * in that order, so a second call adds a second pair.
	 */
	public void addViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		mActionButton = (TextView) inflater.inflate(R.layout.action_button, null);

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Button takes 35% of the screen width, capped at 120dp
		int buttonWidth = (int) (metrics.widthPixels * 0.35f);

		// Example: a 720 px wide screen at 320 dpi gives 252 px, which is above 120 dp = 240 px,
		// so the width becomes 240. A 480 px screen at 240 dpi gives 168 px, which is below 180,
		// so it stays 168.
		if (buttonWidth > convertDpToPixel(120.0f, getContext())) {
			buttonWidth = (int) convertDpToPixel(120.0f, getContext());
		} // if

		mActionButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, (int) convertDpToPixel(32.0f, getContext())));

		mActionButton.setText(getContext().getString(R.string.read_issue_button_text));

		mRemoveButton = (ImageButton) inflater.inflate(R.layout.remove_button, null);

		mRemoveButton.setBackgroundResource(R.drawable.btn_green);
		mRemoveButton.setImageResource(R.drawable.delete_btn_icon);
		// A 32 dp square, with a 10 dp left margin that separates it from the action button.
		LinearLayout.LayoutParams btn_layout_params = new LinearLayout.LayoutParams(
				(int) convertDpToPixel(32.0f, getContext()),
				(int) convertDpToPixel(32.0f, getContext()));

		btn_layout_params.setMargins((int) convertDpToPixel(10.0f, getContext()), 0, 0, 0);
		mRemoveButton.setLayoutParams(btn_layout_params);

		mButtonContainer.addView(mActionButton);
		mButtonContainer.addView(mRemoveButton);
	} // addViews

	@Override
	protected void setActionState(ActionState state) {
		// Any other state leaves the button and mActionState unchanged.
		switch (state) {
		case CANCEL_ISSUE_TRANSFER:
			mActionState = ActionState.CANCEL_ISSUE_TRANSFER;
			mActionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.close, 0, 0, 0);
			mActionButton.setText(getResources().getString(R.string.stop_download_button_text));
			break;

		case READ_ISSUE:
			mActionState = ActionState.READ_ISSUE;
			mActionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.open_btn_icon, 0, 0, 0);
			mActionButton.setText(getResources().getString(R.string.read_issue_button_text));
			break;
		}
	} // setActionState

	/**
	 * Both this and setWaitingState leave the view as it is.
	 */
	@Override
	public void setNormalState(boolean isHtml) {
	} // setNormalState

	@Override
	public void setWaitingState(boolean isHtml) {
	} // setWaitingState

	@Override
	public void setDownloadingState(boolean isHtml) {
		// Hides the circle and shows the download progress block, starting at "0 %". The action
		// becomes cancel, and the remove button and size are hidden during the transfer.
		mProgressCircle.setVisibility(View.GONE);
		mDownloadProgressView.setVisibility(View.VISIBLE);
		mDownloadProgressText.setVisibility(View.VISIBLE);
		mDownloadProgressText.setText("0 %");
		mDownloadProgressDescription.setVisibility(View.VISIBLE);
		setActionState(ActionState.CANCEL_ISSUE_TRANSFER);

		mRemoveButton.setVisibility(View.GONE);

		mSizeView.setVisibility(View.GONE);
	} // setDownloadingState

	@Override
	public void downloadFinished(boolean isHtml) {
		// The size label is shown again by setReadState and its text is filled in just below.
		setReadState();

		// The byte count comes from the listener's calculation for this issue id, is formatted by
		// ManageIssueItem and is prefixed by the label and a space.
		String size_text = getResources().getString(R.string.issue_download_size_text) + " "
				+ ManageIssueItem.convertDownloadSizeText(mListener.calculateIssueSize(mIssueItem.getIssueId()));
		mSizeView.setText(size_text);
	} // downloadFinished

	/**
	 * Undoes every visibility change made by setDownloadingState and switches the action back to
	 * READ_ISSUE.
	 */
	public void setReadState() {
		mRemoveButton.setVisibility(View.VISIBLE);
		mProgressCircle.setVisibility(View.GONE);
		mDownloadProgressView.setVisibility(View.GONE);
		mDownloadProgressText.setVisibility(View.GONE);
		mDownloadProgressDescription.setVisibility(View.GONE);
		setActionState(ActionState.READ_ISSUE);
		mSizeView.setVisibility(View.VISIBLE);
	} // setReadState

	/**
	 * Handles both buttons of the cancel-transfer dialog; the negative button only lets the dialog
	 * close.
	 */
	DialogInterface.OnClickListener confirmDeleteClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				DownloadManager download_manager = DownloadManager.getInstance();

				// If no DownloadManager instance exists, nothing is cancelled and the listener is
				// not told.
				if (download_manager != null) {
					download_manager.cancelDownload(mIssueItem.getIssueId());
					// The listener is told about the change only after the cancel request has been
					// made.
					mListener.datasetChanged(mIssueItem.getIssueId());
				}
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};
} // ManageIssuesGridItem
