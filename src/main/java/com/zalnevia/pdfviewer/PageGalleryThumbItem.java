/*
 * Gallery cell with a page thumbnail image and a page-number footer. Both child views are looked
 * up after inflation, so the setters only work on an inflated item.
 */
package com.zalnevia.pdfviewer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnevia.R;

public class PageGalleryThumbItem extends LinearLayout {
	
	ImageView mImageView = null;
	TextView mTextView = null;
	
	public PageGalleryThumbItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	@Override
	protected void onFinishInflate() {
		mImageView = (ImageView)findViewById(R.id.page_gallery_bitmap);
		mTextView = (TextView)findViewById(R.id.page_gallery_footer);
	}
	
	public void setPageNumber(int pageNumber){
		mTextView.setText(Integer.toString(pageNumber));
	}
	
	public void setBitmap(String bitmapUrl){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// Decodes every second pixel in each direction, so a 283x400 PNG loads as about 141x200, a
		// quarter of the pixels.
		options.inSampleSize = 2; //TODO: Optimize this.
		mImageView.setImageBitmap(BitmapFactory.decodeFile(bitmapUrl, options));
	}
}
