/*
 * Shows one grid cell. onFinishInflate looks up the child views, and setItemData must come after
 * it because it uses those views. setItemData loads the thumbnail asynchronously through the
 * shared image loader, shows a progress overlay during that load, highlights the search term in
 * the title and shows the release date.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zalnevia.R;

/**
 * 
 * generic grid item with thumbnail and title and description under it
 *
 */
public class ThumbGridItem extends RelativeLayout {
	
	/**
	 * Item most recently bound by setItemData; null until the first call.
	 */
	ThumbItem mIssue;
	
	private ImageView mImageView;
	private RelativeLayout mProgressView;
	TextView mTitleView;
	TextView mDescriptionView;

	public ThumbGridItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// The lookups need the inflated children, so they run here rather than in the constructor.
		mImageView = (ImageView) findViewById(R.id.issue_thumb);
		mProgressView = (RelativeLayout) findViewById(R.id.progress);
		mTitleView = (TextView) findViewById(R.id.title);
		mDescriptionView = (TextView) findViewById(R.id.section);
	}

	public void setItemData(ThumbItem issue, String searchTerm) {

		ImageLoader lImageLoader = ImageLoader.getInstance();
		lImageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc().build();

		// Images are cached in memory and on disk. The listener shows the progress overlay when
		// loading starts and hides it only when loading completes.
		lImageLoader.displayImage(issue.getThumbnailUrl(), mImageView, displayOptions, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				mProgressView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap image) {
				mProgressView.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});

		// A null term counts as empty. Only a trimmed term of two or more characters is
		// highlighted, and only its first case-insensitive match in the title.
		String lSearchQuery = searchTerm == null ? "" : searchTerm.trim().toLowerCase();
		String lTitle = issue.getTitle();
		boolean lhasSearchTerm = lSearchQuery.length() > 1;

		if (lhasSearchTerm) {
			int posStart = lTitle.toLowerCase().indexOf(lSearchQuery);
			if (posStart > -1) {
				// The closing tags go after the match plus the six characters of the opening tags.
				// For the title "Economy news" and the term "econ", posStart is 0 and the closing
				// tags go at 10, giving "<u><b>Econ</b></u>omy news".
				lTitle = new StringBuffer(lTitle).insert(posStart,"<u><b>").insert(posStart + lSearchQuery.length() + 6, "</b></u>").toString();
			}
		}

		mTitleView.setText(Html.fromHtml(lTitle));

		// Without a release date, the description keeps whatever text it had before.
		if (issue.getReleaseDate() != null) {
			mDescriptionView.setText(issue.getReleaseDate().toOutString());
		}

		mIssue = issue;
	}



	protected void setItemOpacity(int aOpacity) {

	}


}
