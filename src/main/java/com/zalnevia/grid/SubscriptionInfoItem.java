/*
 * Layout that shows a subscription's description and price; both text views are bound in
 * onFinishInflate, so the setters only work after inflation.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevia.R;

public class SubscriptionInfoItem extends RelativeLayout {

	TextView mDescription;
	TextView mPrice;

	public SubscriptionInfoItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	} // constructor

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mDescription = (TextView) findViewById(R.id.subscriptionInfoDescription);
		mPrice = (TextView) findViewById(R.id.subscriptionPrice);
	} // onFinishInflate

	/**
	 * Sets the text as given.
	 */
	public void setDesctiption(String text) {
		mDescription.setText(text);
	} // setDesctiption

	public void setPrice(String text) {
		mPrice.setText(text);
	}
} // SubscriptionInfoItem
