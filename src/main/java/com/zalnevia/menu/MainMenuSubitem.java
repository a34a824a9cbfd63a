/*
 * Renders a text-only subcategory entry that shows selection as bold, darkest-gray text and
 * non-selection as normal, darker-gray text.
 */
package com.zalnevia.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalnevia.R;

public class MainMenuSubitem extends TextView {

    public MainMenuSubitem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtonState(boolean active) {
        setTextColor(getResources().getColor(active ? R.color.zalnevia_darkerest_gray : R.color.zalnevia_darker_gray));
        setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
    }
}
