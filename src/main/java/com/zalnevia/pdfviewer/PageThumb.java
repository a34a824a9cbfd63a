/*
 * Table layout created from XML through its two-argument constructor, with footer and bitmap
 * setters addressed by an inner position.
 */
package com.zalnevia.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;

public class PageThumb extends TableLayout{

	public PageThumb(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Not implemented yet.
	 */
	public void setFooter(String footer, int innerPosition){
		
	}
	
	/**
	 * Not implemented yet.
	 */
	public void setBitmap(String bitmapUrl, int innerPosition){
		
	}
	
		
}
