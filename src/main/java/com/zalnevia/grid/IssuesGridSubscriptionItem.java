/*
 * Card listing subscriptions: each AddSubscription call inflates one row showing the
 * subscription's name and appends it to the inner linear layout; a null item adds nothing.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalnevia.R;
import com.zalnevia.base.SubscriptionInfo;

public class IssuesGridSubscriptionItem extends RelativeLayout {

	LinearLayout mLinearLayout;
	LayoutInflater mInflater;

	public IssuesGridSubscriptionItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mLinearLayout = (LinearLayout) findViewById(R.id.griditem_linearlayout);
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Setting a listener makes the card clickable, so taps are consumed here and do nothing.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

	}

	public void AddSubscription(SubscriptionInfo item) {

		if (item != null) {
			// Inflated against the linear layout for its layout params but not attached, then
			// added explicitly; mInflater is only set once inflation finishes.
			SubscriptionInfoItem infoItem = (SubscriptionInfoItem) mInflater.inflate(R.layout.griditem_subscriptioninfo,
					mLinearLayout, false);
			infoItem.setDesctiption(item.getName());
			mLinearLayout.addView(infoItem);
		}

	}

}
