/*
 * Builds its children in code as a vertical stack. Each addChild call places the child below the
 * previous one, so the order of the calls in the constructor is the order on screen. The progress
 * bar overlays the top of the cover, centred, and starts hidden. setImageUrl clears the old cover,
 * computes a size and loads through Universal Image Loader, whose listener shows the bar while
 * loading and hides it on every end state.
 */
package com.zalnevia.issues;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zalnevia.base.Page;

/**
 * Tablet details pane of an issue: title, date, cover image (with a progress bar while it loads)
 * and description, stacked top to bottom. The views are built in code.
 */
public class IssueDetailsView extends RelativeLayout {

	private TextView mTitleView;
	private TextView mSubtitleView;
	private TextView mDescriptionView;
	private ImageView mImageView;
	private ProgressBar mProgressBar;

	public IssueDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTitleView = addChild(new TextView(context), 0);
		mSubtitleView = addChild(new TextView(context), mTitleView.getId());
		mImageView = addChild(new ImageView(context), mSubtitleView.getId());
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setAdjustViewBounds(true);
		mDescriptionView = addChild(new TextView(context), mImageView.getId());

		mProgressBar = new ProgressBar(context);
		mProgressBar.setVisibility(View.GONE);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_TOP, mImageView.getId());
		lp.addRule(CENTER_HORIZONTAL);
		addView(mProgressBar, lp);
	}

	/**
	 * A belowId of 0 adds no rule, which puts the child at the top. Every child gets a generated
	 * id here so the next child can be placed BELOW it.
	 */
	private <T extends View> T addChild(T child, int belowId) {
		child.setId(View.generateViewId());
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (belowId != 0)
			lp.addRule(BELOW, belowId);
		addView(child, lp);
		return child;
	}

	public void setTitle(String title) {
		mTitleView.setText(title);
	}

	public void setSubtitle(String subtitle) {
		mSubtitleView.setText(subtitle);
	}

	public void setDescription(String description) {
		mDescriptionView.setText(description);
	}

	/**
	 * Loads the image sized to this view's width and 1.1 times that height.
	 */
	public void setImageUrl(String rowUrl, int id) {
		// Before the first layout getWidth() is 0, so the screen width is used instead; a
		// 320-pixel width gives a request of 320 x 352.
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int height = (int) (width * 1.1);
		// Cleared first so the previous issue's cover is not shown while the new one loads.
		mImageView.setImageDrawable(null);

		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getContext().getApplicationContext()));
		// Images are cached in memory and on disk, so showing the same URL again can be served
		// from the cache.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
		// The size goes into the URL itself, and the id argument is passed only to
		// applyFixForThumbnail.
		imageLoader.displayImage(Page.applyFixForThumbnail(rowUrl, id, width, height), mImageView, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				mProgressBar.setVisibility(View.GONE);
			}
		});
	}
}
