/*
 * Shows a bitmap as an overlay above its siblings and hides it on the first touch. The child image
 * view is looked up once after inflation, so setBannerImage needs inflation to have finished.
 */
package com.zalnevia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalnevia.R;

public class BannerView extends RelativeLayout {
	
	ImageView mBannerImage;
	
	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		mBannerImage = (ImageView) findViewById(R.id.bannerImage);
	}
	
	public void setBannerImage(Bitmap bitmap) {
		
		// A null bitmap leaves the banner as it was instead of showing an empty overlay.
		if (bitmap != null) {
			mBannerImage.setImageBitmap(bitmap);
			this.bringToFront();
			this.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.setVisibility(View.GONE);
			mBannerImage.setImageResource(0);
		}
		// Every event is consumed, so touches never pass through to views underneath while
		// visible.
		return true;
	}
}
