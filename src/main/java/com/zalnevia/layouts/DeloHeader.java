/*
 * Top bar holding a set of CompactButtons and a content mode switcher; it collapses the buttons to
 * icons when their combined expanded width no longer fits. After inflation it takes four buttons
 * from the buttons layout when the first is the today button, and three otherwise. It wires user
 * properties, date selection and reload to the HeaderListener. A global layout listener added at
 * construction reruns checkHeaderButtonsSize on each layout pass. That check measures the needed
 * width once and then compares it with the header's width.
 */
package com.zalnevia.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.peldelor.slovenskenovice.R;
import com.zalnevia.base.HeaderListener;

public class DeloHeader extends RelativeLayout {
    protected static final String TAG = DeloHeader.class.getName();
    protected static final int DATE_SELECTED      = 20001;

    private HeaderListener mHeaderListener = null;

    /**
     * Filled in onFinishInflate with three or four buttons; the size check loops over it.
     */
    CompactButton mButtons[];
    DeloContentModeSwitcher mContentModeSwitcher;

    /**
     * Total pixel width the header needs with every button expanded, margins included. Zero means
     * it has not been measured yet.
     */
    int mHeaderElementsWidth = 0;

    public DeloHeader(Context context) {
        super(context);
        init();
    }

    public DeloHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeloHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Every layout pass, including those caused by shrink and expand, runs the check again.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                checkHeaderButtonsSize();
            }
        });
    }

    /* ****************************
     * Public methods
     * ****************************
     */
    public void setHeaderListener(HeaderListener headerListener) {
        mHeaderListener = headerListener;
        // mContentModeSwitcher is set in onFinishInflate, so this must be called after inflation.
        mContentModeSwitcher.setHeaderListener(headerListener);
    }

    private void setNarrow(boolean narrow) {
        if (narrow) {
            for (CompactButton b : mButtons) {
                b.shrink();
            }
        } else {
            for (CompactButton b : mButtons) {
                b.expand();
            }
        }
    }

    public void checkHeaderButtonsSize() {
        // Measured once, on the first pass where the first two children have a width. A zero width
        // returns early so that a later layout pass retries.
        if (mHeaderElementsWidth == 0) {
            View v = getChildAt(0);
            if (v.getWidth() == 0) {
                return;
            }
            MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
            int w = v.getWidth() + lp.leftMargin + lp.rightMargin;

            v = getChildAt(1);
            if (v.getWidth() == 0) {
                return;
            }
            lp = (MarginLayoutParams) v.getLayoutParams();

            // Worked example: child 0 is 200 wide with margins of 10 and 10, and child 1 is 100
            // wide with no margins. With three buttons of 90 each, the total is 220 + 100 + 270 =
            // 590.
            mHeaderElementsWidth = w + v.getWidth() + lp.leftMargin + lp.rightMargin;

            for (CompactButton b : mButtons) {
                // Each button adds the expanded width it recorded on its own first size change.
                mHeaderElementsWidth += b.getExpandedWidth();
            }
        }

        if (mHeaderElementsWidth > 0) {
            // With 590 needed, a header 600 wide keeps the text form. A header 590 wide or
            // narrower shrinks every button to its icon.
            setNarrow(mHeaderElementsWidth >= getWidth());
        }
    }

    public void setContentMode(int contentMode) {
        // Passes false down to the switcher, so setting the mode from code does not echo back to
        // the listener.
        mContentModeSwitcher.setContentMode(contentMode);
    }

    /* ****************************
     * Standard overrides
     * ****************************
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ViewGroup buttonsLayout = (ViewGroup) findViewById(R.id.header_buttons_layout);
        mContentModeSwitcher = (DeloContentModeSwitcher) findViewById(R.id.content_mode_switcher);

        // The first child's id decides the indices. With the today button first, the three action
        // buttons sit at 1 to 3; otherwise the same three actions sit at 0 to 2.
        if (buttonsLayout.getChildAt(0).getId() == R.id.header_today_button) {
            mButtons = new CompactButton[4];
            mButtons[0] = (CompactButton) buttonsLayout.getChildAt(0);
            mButtons[1] = (CompactButton) buttonsLayout.getChildAt(1);
            mButtons[1].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mHeaderListener != null) {
                        mHeaderListener.showUserProperties();
                    }
                }
            });
            mButtons[2] = (CompactButton) buttonsLayout.getChildAt(2);
            mButtons[2].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mHeaderListener != null) {
                        mHeaderListener.selectDate();
                    }
                }
            });
            mButtons[3] = (CompactButton) buttonsLayout.getChildAt(3);
            mButtons[3].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mHeaderListener != null) {
                        mHeaderListener.reloadLastIssues();
                    }
                }
            });
        } else {
            mButtons = new CompactButton[3];
            mButtons[0] = (CompactButton) buttonsLayout.getChildAt(0);
            mButtons[0].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mHeaderListener != null) {
                        mHeaderListener.showUserProperties();
                    }
                }
            });
            mButtons[1] = (CompactButton) buttonsLayout.getChildAt(1);
            mButtons[1].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mHeaderListener != null) {
                        mHeaderListener.selectDate();
                    }
                }
            });
            mButtons[2] = (CompactButton) buttonsLayout.getChildAt(2);
            mButtons[2].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mHeaderListener != null) {
                        mHeaderListener.reloadLastIssues();
                    }
                }

            });
        }
    }
}
