/*
 * Row of the mobile menu that wraps one text view, found once inflation finishes. setLevel colours
 * the text and indents second-level rows, and the row keeps its index in the menu so a click
 * handler can read it back.
 */
package com.zalnevia.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnevia.R;

public class MobileMenuItem extends LinearLayout{
	enum Level{
		FIRST, SECOND
	}
	TextView mTextView;
	int mPosition;	
	
	
	public MobileMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTextView = (TextView)findViewById(R.id.mobile_menu_item_text);
	}
	
	public void setText(String text){
		mTextView.setText(text);
	}
	
	public void setLevel(Level level){		
		switch(level){
			case FIRST:
				mTextView.setTextColor(getResources().getColor(R.color.menu_first_level));
				break;
			case SECOND:
				mTextView.setTextColor(getResources().getColor(R.color.menu_second_level));
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mTextView.
					getLayoutParams();
				// The indent is added to the current left margin instead of replacing it, e.g. a
				// margin of 0 becomes 20.
				params.setMargins(params.leftMargin+20, params.topMargin, params.rightMargin, params.bottomMargin);
				mTextView.setLayoutParams(params);
			break;
		}
	}
	
	public void setPosition(int position){
		mPosition = position;
	}
	public int getPosition(){
		return mPosition;
	}
	
	
}
