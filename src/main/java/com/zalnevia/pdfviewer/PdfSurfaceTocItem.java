/*
 * Lays out one table-of-contents row with three stacked text lines: a section heading, a subtitle
 * and the entry title followed by its page number. After inflation, onFinishInflate picks up the
 * three child TextViews. setToc then fills them for each entry, comparing against the previous
 * entry so that a repeated section heading is not shown again. getPage hands back the page of the
 * last entry given to setToc.
 */
package com.zalnevia.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.database.entities.DToc;

/** 
 * Jedna polozka v tabulce obsahu  
 */
public class PdfSurfaceTocItem extends LinearLayout{
	
	/**
	 * The same span instances are attached to the page suffix of every row.
	 */
	protected static final ForegroundColorSpan GREY_COLOR_SPAN = new ForegroundColorSpan(Color.parseColor("#777777"));
	protected static final RelativeSizeSpan SIZE_07_SPAN = new RelativeSizeSpan(0.7f);
	protected static final StyleSpan ITALIC_SPAN = new StyleSpan(Typeface.ITALIC);
	
	private TextView mCategoryView;
	private TextView mSuperTitleView;
	private TextView mTitleView;
	private String mStringPage;
	
	/**
	 * Page of the last entry passed to setToc; stays 0 until setToc is called.
	 */
	private int mPage;
	
	public PdfSurfaceTocItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Localized word placed before the number in the page suffix.
		mStringPage = context.getString(R.string.page);
	}

	/**
	 * Priradi obsah polozky
	 */
	public void setToc(DToc toc, DToc prevToc) {
		mPage = toc.getPage();
		
		boolean setPaddingTop = false;
		
		// Rows can be reused for other entries, so padding and visibility from the previous call
		// are reset first.
		mCategoryView.setPadding(0, 0, 0, 0);
		mSuperTitleView.setPadding(0, 0, 0, 0);
		mTitleView.setPadding(0, 0, 0, 0);
		
		mCategoryView.setVisibility(VISIBLE);
		mSuperTitleView.setVisibility(VISIBLE);
		
		// category
		String category = toc.getSection();
		if (prevToc != null) {
			// A heading is hidden when it is empty or repeats the previous entry's section;
			// setPaddingTop then moves a 10 px top gap onto the next visible line.
			if (TextUtils.isEmpty(category) || category.equals(prevToc.getSection())) {
				mCategoryView.setVisibility(GONE);
				setPaddingTop = true;
			} else {
				mCategoryView.setText(category);
				// A new heading after earlier entries gets a 20 px pixel gap above it to separate
				// sections.
				mCategoryView.setPadding(0, 20, 0, 0);
			}
		} else {
			if (TextUtils.isEmpty(category)) {
				mCategoryView.setVisibility(GONE);
			} else {
				mCategoryView.setText(category);
			}
		}

		// super title
		String superTitle = toc.getSubtitle();
		if (TextUtils.isEmpty(superTitle)) {
			mSuperTitleView.setVisibility(GONE);
		} else {
			mSuperTitleView.setText(superTitle);
			// The flag is cleared here, so the gap goes to the subtitle when it is shown and to
			// the title otherwise.
			if (setPaddingTop) {
				mSuperTitleView.setPadding(0, 10, 0, 0);
				setPaddingTop = false;
			}
		}
		
		// title + page
		String title = toc.getTitle();		
		StringBuilder sb = new StringBuilder("");
		sb.append(title);
		sb.append(" (").append(mStringPage).append(" ").append(toc.getPage()).append(")");
		
		// format title: cast se strankou zmensime, zesedime a dame kurzivou
		int startSpan = sb.lastIndexOf("(");
		int endSpan = sb.length();
		
        SpannableString span = new SpannableString(sb.toString());        
        span.setSpan(SIZE_07_SPAN, startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(GREY_COLOR_SPAN, startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(ITALIC_SPAN, startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);        
        
        mTitleView.setText(span);        
        
        if (setPaddingTop) {
        	mTitleView.setPadding(0, 10, 0, 0);
		}
	}
	
	public int getPage() {
		return mPage;
	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Relies on the layout holding exactly these TextViews in the order heading, subtitle,
		// title; setToc must not run before inflation finishes.
		mCategoryView = (TextView) this.getChildAt(0);
		mSuperTitleView = (TextView) this.getChildAt(1);
		mTitleView = (TextView) this.getChildAt(2);
	}

}
