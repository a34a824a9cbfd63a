/*
 * Adds nothing to ViewPager; both constructors forward to it, allowing creation from a layout or
 * code.
 */
package com.zalnevia.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class DeloViewPager2 extends ViewPager {
	public DeloViewPager2 (Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DeloViewPager2 (Context context) {
		super(context);
	}	
}
