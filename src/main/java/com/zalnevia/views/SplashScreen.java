/*
 * Controls an overlay whose image and text children are looked up by id on each setter call, so
 * setters only work once the layout holding them is inflated. Show raises the view above its
 * siblings before making it visible; Hide takes it out of the layout.
 */
package com.zalnevia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevia.R;

public class SplashScreen extends RelativeLayout{
	
	public SplashScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void Show() {
		this.bringToFront();
		this.setVisibility(View.VISIBLE);
	}
	
	public void Hide() {
		// GONE rather than INVISIBLE, so the hidden overlay takes up no space.
		this.setVisibility(View.GONE);
	}
	
	public void SetSplashScreenBitmap(Bitmap bitmap) {
		ImageView image = (ImageView) findViewById(R.id.splashScreenImage);
		image.setImageBitmap(bitmap);
	}
	
	@SuppressWarnings("deprecation")
	public void SetSplashScreenBitmap(Drawable drawable) {
		ImageView image = (ImageView) findViewById(R.id.splashScreenImage);
		image.setImageDrawable(drawable);
	}
	
	public void SetSplashScreenText(String text) {
		TextView textView = (TextView)findViewById(R.id.splashScreenText);
		textView.setText(text);
	}

}
