/*
 * Simple header bar with a title text and a home button that finishes the hosting Activity.
 */
package com.zalnevia.layouts;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldelor.slovenskenovice.R;

public class DeloMobileHeader extends RelativeLayout {

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The view's context must be an Activity, because the home button casts it in order to
        // finish the screen.
        findViewById(R.id.home_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity)getContext()).finish();
            }
        });
    }

    /**
     * The title view is looked up on every call, so the layout must contain it.
     */
    public void setTitle(String title) {
        ((TextView)findViewById(R.id.delo_mobile_header_tv)).setText(title);
    }



    public DeloMobileHeader(Context context) {
        super(context);
    }

    public DeloMobileHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeloMobileHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
