/*
 * Header view for pull-to-refresh on the issues grid, moving between idle, release and refreshing
 * states. reset runs after inflation, so the view starts idle with down arrows and the pull hint.
 * prepareForRefresh flips the arrows up and sets the release hint, triggerRefresh swaps arrows and
 * text for the progress view, and reset restores everything. getState exposes the current state to
 * code in this package.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevia.R;

public class IssuesGridRefreshView extends RelativeLayout {

	public static enum State {
		IDLE, RELEASE, REFRESHING
	}
	
	TextView mText;
	ImageView mImage1;
	ImageView mImage2;
	LinearLayout mProgressView;

	/**
	 * Null until onFinishInflate calls reset.
	 */
	State mState;

	public IssuesGridRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mText = (TextView) findViewById(R.id.issues_grid_header_text);
		mImage1 = (ImageView) findViewById(R.id.issues_grid_image1);
		mImage2 = (ImageView) findViewById(R.id.issues_grid_image2);
		mProgressView = (LinearLayout) findViewById(R.id.issues_grid_progress_view);

		reset();
	}

	public void setText(String text) {
		mText.setText(text);
	}

	/**
	 * Changes only images and text, not visibility, so it relies on reset having made the arrows
	 * and text visible.
	 */
	protected void prepareForRefresh() {
		mText.setText(getResources().getString(R.string.pull_to_refresh_description));
		mImage1.setImageResource(R.drawable.ic_arrow_up);
		mImage2.setImageResource(R.drawable.ic_arrow_up);
		mState = State.RELEASE;
	}

	protected void triggerRefresh() {
		mText.setText(getResources().getString(R.string.pull_to_refresh_refreshing));
		mImage1.setVisibility(View.GONE);
		mImage2.setVisibility(View.GONE);
		mProgressView.setVisibility(View.VISIBLE);
		mText.setVisibility(View.GONE);
		mState = State.REFRESHING;
	}

	protected void reset() {
		mText.setText(getResources().getString(R.string.pull_to_refresh));
		mImage1.setImageResource(R.drawable.ic_arrow_down);
		mImage2.setImageResource(R.drawable.ic_arrow_down);
		mImage1.setVisibility(View.VISIBLE);
		mImage2.setVisibility(View.VISIBLE);
		mProgressView.setVisibility(View.GONE);
		mText.setVisibility(View.VISIBLE);
		mState = State.IDLE;
	}

	protected State getState() {
		return mState;
	}
}
