/*
 * Frame holding a ViewPager as its first child and a SplashScreen as its second, showing one of
 * them at a time. It forwards its own touches to the pager, shifted so that a drag starting
 * anywhere in the frame acts as if it began at the frame's center. It redraws itself while pages
 * scroll. When a page is selected, it tells the PagerIssueHandler which issue that page holds.
 */
package com.zalnevia.layouts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.peldelor.slovenskenovice.R;
import com.zalnevia.views.SplashScreen;

public class DeloIssuesPagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {
    private ViewPager mPager = null;

    /**
     * True only while the pager is dragging or settling; it limits the redraws in onPageScrolled.
     */
    boolean mNeedsRedraw = false;

    private Point mCenter = new Point();
    private Point mInitialTouch = new Point();

    protected SplashScreen mSplashScreen  = null;
    protected DeloPagerIssue.PagerIssueHandler mPagerIssueHandler = null;

    public DeloIssuesPagerContainer(Context context) {
        super(context);
        init();
    }

    public DeloIssuesPagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeloIssuesPagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void showSplashScreen(boolean show) {
        if (show) {
            mPager.setVisibility(View.GONE);
            mSplashScreen.setVisibility(View.VISIBLE);
            mSplashScreen.bringToFront();
        } else {
            mSplashScreen.setVisibility(View.GONE);
            mPager.setVisibility(View.VISIBLE);
            mPager.bringToFront();
        }
    }

    private void init() {
        // Children may draw outside their own bounds; the redraws during scrolling keep that area
        // up to date.
        setClipChildren(false);

        try {
            // setLayerType is absent on older platform versions, so the NoSuchMethodError is
            // caught and the frame keeps its default layer.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (NoSuchMethodError e) {
            // Ignore...
        }
    }

    public void setPagerIssueHandler(DeloPagerIssue.PagerIssueHandler handler) {
        mPagerIssueHandler = handler;
    }

    public void setPagerWidth(int width) {
        ViewGroup.LayoutParams lp = mPager.getLayoutParams();
        lp.width = width;

        mPager.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mInitialTouch.x = (int)ev.getX();
            mInitialTouch.y = (int)ev.getY();
            break;

        }

        // Worked example: in a 400 by 800 frame the center is (200, 400). A down at (50, 600)
        // gives an offset of (150, -200), and the down and every later move of the gesture reach
        // the pager shifted by that same amount.
        ev.offsetLocation(mCenter.x-mInitialTouch.x, mCenter.y-mInitialTouch.y);

        // The pager's result becomes this view's result, so the frame keeps receiving the gesture
        // only when the pager accepts the down event.
        return mPager.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mCenter.x = w/2;
        mCenter.y = h/2;
    }

    @Override
    protected void onFinishInflate() {
        Resources r = getResources();

        mPager = (ViewPager)getChildAt(0);
        mPager.setOnPageChangeListener(this);

        mSplashScreen = (SplashScreen)getChildAt(1);
        // The cast to String requires the text resource to carry no styling.
        mSplashScreen.SetSplashScreenText((String)r.getText(R.string.splash_screen_text));
        mSplashScreen.setBackgroundColor(r.getColor(android.R.color.transparent));
    }

    public ViewPager getViewPager() {
        return mPager;
    }


    @Override
    public void onPageScrollStateChanged(int state) {
        // Any state other than idle, that is dragging or settling, turns redraws on.
        mNeedsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        if (mNeedsRedraw) {
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The selected position is used as a child index of the pager. When no child sits at that
        // index, the handler is not called.
        View v = mPager.getChildAt(position);

        if (v != null && mPagerIssueHandler != null) {
            mPagerIssueHandler.issueSelected(((DeloPagerIssue)v).getIssue());
        }
    }

}
