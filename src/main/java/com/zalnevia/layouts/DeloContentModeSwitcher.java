/*
 * Header switch that shows and changes the content mode by moving a slider button between the HTML
 * and PDF labels through RelativeLayout rules. Every path goes through setContentMode(int,
 * boolean). The public setter passes false, so the listener hears nothing. Taps on the slider or
 * on either label, and swipes, pass true and notify the HeaderListener. The mode starts as PDF
 * after inflation. Calls to setContentMode must come after inflation, because that is when the
 * button reference is set.
 */
package com.zalnevia.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.peldelor.slovenskenovice.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.HeaderListener;

/**
 * Two-state HTML/PDF switch. Mode 1 is HTML, and any value other than 1 is stored as 0 (PDF).
 */
public class DeloContentModeSwitcher extends RelativeLayout {
    /**
     * mButton is the view whose layout rules are rewritten to move it between the labels.
     */
    ImageView mButton;
    ImageView mHtmlMode;
    ImageView mPdfMode;
    ImageView mSlider;

    /**
     * Holds only CONTENT_MODE_HTML or CONTENT_MODE_PDF; toggleContentMode reads it to pick the
     * other one.
     */
    int mContentMode;

    HeaderListener mHeaderListener;

    public void setHeaderListener(HeaderListener headerListener)
    {
        mHeaderListener = headerListener;
    }

    public void setContentMode(int contentMode) {
        setContentMode(contentMode, false);
    }

    protected void toggleContentMode() {
        // From HTML it picks PDF, and from PDF it picks HTML; the listener is always notified.
        setContentMode(mContentMode == ZalneviaApplication.CONTENT_MODE_HTML ? ZalneviaApplication.CONTENT_MODE_PDF : ZalneviaApplication.CONTENT_MODE_HTML, true);
    }

    // Mode 1 places the slider button left of the HTML label, mode 0 right of the PDF label
    protected void setContentMode(int contentMode, boolean triggerHeaderListener) {
        RelativeLayout.LayoutParams lp;
        if (contentMode == ZalneviaApplication.CONTENT_MODE_HTML) {
            mContentMode = ZalneviaApplication.CONTENT_MODE_HTML;
            lp = (RelativeLayout.LayoutParams)mButton.getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, R.id.header_html_mode);
            // Clearing the opposite rule with anchor 0 is needed because addRule keeps earlier
            // rules. Without it, LEFT_OF and RIGHT_OF would both stay set after a switch.
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
            // Setting the params again asks for a new layout, so the move becomes visible.
            mButton.setLayoutParams(lp);
        } else {
            mContentMode = ZalneviaApplication.CONTENT_MODE_PDF;
            lp = (RelativeLayout.LayoutParams)mButton.getLayoutParams();
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.header_pdf_mode);
            lp.addRule(RelativeLayout.LEFT_OF, 0);
            mButton.setLayoutParams(lp);
        }

        if (triggerHeaderListener && mHeaderListener != null) {
            // The listener receives the argument as passed, not the stored mode. A value such as 5
            // is stored as PDF but is passed on as 5.
            mHeaderListener.setContentMode(contentMode);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mContentMode = ZalneviaApplication.CONTENT_MODE_PDF;
        mButton = (ImageView)findViewById(R.id.header_pdf_button);

        OnClickListener ocl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleContentMode();
            }
        };

        mSlider = (ImageView)findViewById(R.id.header_pdf_button_image);
        mSlider.setOnClickListener(ocl);

        mSlider.setOnTouchListener(new OnTouchListener() {
            private final String TAG = OnTouchListener.class.getName();

            float startX;

            @Override
            public boolean onTouch (View v, MotionEvent event) {
                switch (event.getAction ()) {
                case MotionEvent.ACTION_DOWN:
                    // startX is kept between events so ACTION_UP can measure the horizontal drag
                    // in the slider's own coordinates.
                    startX = event.getX ();
                    break;
                // The swipe direction decides the mode. Right by at least 1 px selects 1, left by
                // at least 1 px selects 0, and anything smaller counts as a tap and toggles. For
                // example, down at 40 and up at 55 gives a diff of 15, which selects mode 1.
                case MotionEvent.ACTION_UP:
                    float position = event.getX ();
                    float diff = position - startX;
                    if (diff >= 1) {
                        setContentMode(ZalneviaApplication.CONTENT_MODE_HTML, true);
                    } else if (diff <= -1) {
                        setContentMode(ZalneviaApplication.CONTENT_MODE_PDF, true);
                    } else {
                        toggleContentMode();
                    }
                    break;
                }

                // Returning true consumes the gesture, so the slider keeps receiving the ACTION_UP
                // of the same touch.
                return true;
            }
        });

        // Tapping a label selects its mode directly instead of toggling.
        View v = findViewById(R.id.header_html_mode);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setContentMode(ZalneviaApplication.CONTENT_MODE_HTML, true);
            }
        });

        v = findViewById(R.id.header_pdf_mode);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setContentMode(ZalneviaApplication.CONTENT_MODE_PDF, true);
            }
        });
    }

    public DeloContentModeSwitcher(Context context) {
        super(context);
    }

    public DeloContentModeSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeloContentModeSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


}
