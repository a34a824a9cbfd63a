/*
 * Header button with a full text form and a compact icon form. Its first child is a TextView and
 * its second an ImageView, and shrink and expand swap which of them is visible. The label text is
 * read from a styled attribute at construction and applied once inflation ends. The width
 * including margins is captured on the first size change, so a parent can learn how much room the
 * expanded form takes.
 */
package com.zalnevia.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldelor.slovenskenovice.R;

public class CompactButton extends FrameLayout {
    protected TextView mText;
    protected ImageView mImage;
    protected int mWidth = 0;
    protected CharSequence mTextCache;

    public CompactButton(Context context) {
        super(context);
    }

    public CompactButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CompactButton);
        // Only the two-argument constructor reads the attribute. The other constructors leave
        // mTextCache null, so init keeps whatever text the layout gave.
        mTextCache = arr.getString(0);
        arr.recycle();
    }

    public CompactButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout fixes the child order: index 0 must be the TextView and index 1 the
        // ImageView, or these casts fail.
        mText  = (TextView)getChildAt(0);
        mImage = (ImageView)getChildAt(1);

        mImage.setVisibility(View.GONE);

        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The width is recorded once, while the text form still shows, so a later shrink does not
        // lower the expanded width. For example, a width of 120 with margins of 8 and 8 gives 136.
        if (mWidth == 0) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            mWidth = w + lp.leftMargin + lp.rightMargin;
        }
    }

    public int getExpandedWidth() {
        return mWidth;
    }

    public void shrink() {
        mText.setVisibility(View.GONE);
        mImage.setVisibility(View.VISIBLE);
    }

    public void expand() {
        mImage.setVisibility(View.GONE);
        mText.setVisibility(View.VISIBLE);
    }

    public void setText(String txt) {
        mText.setText(txt);
    }

    /**
     * The drawable is placed at the left of the text.
     */
    public void setDrawable(int drawableResId) {
        mText.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);
    }

    public void setCompactDrawable(int drawableResId) {
        mImage.setImageResource(drawableResId);
    }

    protected void init() {
        if (mTextCache != null && mTextCache.length() > 0) {
            mText.setText(mTextCache);
        }
    }
}
