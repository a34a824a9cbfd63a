/*
 * Builds a one-row layout from the given children, then sizes them once this view has been
 * measured, because the sizes depend on its own width and height. The first global layout after
 * initViews asks the callback to fill dims with each child's width and height. The row is then
 * rebuilt with those sizes and the view jumps to the chosen child. Both touch methods return
 * false, so children still get touches but this view never scrolls from a drag.
 */
package com.zalnevia.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Lays its children side by side (menu, then content) and scrolls only when told to, so the
 * content can slide over the menu. Dragging by hand is disabled.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

	public interface SizeCallback {
		void onGlobalLayout();

		void getViewSize(int idx, int w, int h, int[] dims);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

	/**
	 * Adds the children to a horizontal row. Once this view is laid out, each child gets the size
	 * the callback asks for and the view scrolls to child scrollToViewIdx.
	 */
	public void initViews(final View[] children, final int scrollToViewIdx, final SizeCallback sizeCallback) {
		final LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		removeAllViews();
		addView(row);
		for (View child : children) {
			// Hidden but still laid out until they get their final sizes, so the first pass does
			// not show children at their natural size.
			child.setVisibility(View.INVISIBLE);
			row.addView(child);
		}

		getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so this runs once, since re-adding the children below triggers
				// more layouts.
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				sizeCallback.onGlobalLayout();
				row.removeAllViews();
				int w = getMeasuredWidth();
				int h = getMeasuredHeight();
				int[] dims = new int[2];
				int scrollToX = 0;
				// The scroll offset is the sum of the widths before the target: widths 250 and 480
				// with scrollToViewIdx 1 give x = 250, and index 0 gives 0.
				for (int i = 0; i < children.length; i++) {
					sizeCallback.getViewSize(i, w, h, dims);
					children[i].setVisibility(View.VISIBLE);
					row.addView(children[i], dims[0], dims[1]);
					if (i < scrollToViewIdx)
						scrollToX += dims[0];
				}
				final int x = scrollToX;
				// Posted so the scroll runs after the row is laid out with the new sizes;
				// scrolling now would be clamped to the old content width.
				post(new Runnable() {
					@Override
					public void run() {
						scrollTo(x, 0);
					}
				});
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
