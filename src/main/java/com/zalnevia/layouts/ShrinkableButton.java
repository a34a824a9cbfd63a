package com.zalnevia.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.helpers.Misc;

/**
 * TextView that can expand/shrink to show either description icon, or full caption
 *
 */
public class ShrinkableButton extends TextView {
	
	private String mBtnText;
	private Context mContext;
	
	/**
	 * Hides button caption (leaves icon)
	 */
	public void shrink() {
		// Saves the caption so expand can restore it. An empty caption, as after an earlier
		// shrink, is not saved.
		if (getText().length() > 0)
			mBtnText = (String) getText();
		setText("");
		setCompoundDrawablePadding(0);
		setBackgroundResource(R.drawable.smaller_buttons_feedback_bgr);
	}
	
	/**
	 * Shows button caption together with icon
	 */
	public void expand() {
		setText(mBtnText);
		// Restores the 8 dp gap between icon and caption, converted to pixels for this display.
		setCompoundDrawablePadding(Misc.ConvertDpToPixels(8.0f, mContext));
		setBackgroundResource(R.drawable.smaller_buttons_bgr);
	}

	public ShrinkableButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public ShrinkableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ShrinkableButton(Context context) {
		super(context);
		mContext = context;
	}

}
