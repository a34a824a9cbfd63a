/*
 * Grid cell for the "my issues" entry: it reuses ThumbGridItem's binding, hides the description,
 * and adds text views for the downloaded-issue count and total size.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zalnevia.R;

public class MyIssuesThumbGridItem extends ThumbGridItem {

	private TextView mIssuesCountView;
	private TextView mIssuesSizeView;

	public MyIssuesThumbGridItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	} // constructor

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// super.onFinishInflate must run first, so that mDescriptionView is already bound.
		mDescriptionView.setVisibility(View.GONE);

		mIssuesCountView = (TextView) findViewById(R.id.my_issues_count);
		mIssuesSizeView = (TextView) findViewById(R.id.my_issues_size);
	} // onFinishInflate

	/**
	 * Sets both texts as given, with no formatting.
	 */
	public void setMyIssuesItemData(String size, String count) {
		mIssuesCountView.setText(count);
		mIssuesSizeView.setText(size);
	}

} // MyIssuesThumbGridItem
