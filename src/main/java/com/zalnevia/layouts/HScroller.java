/*
 * A horizontal carousel: the frame holds a LinearLayout of items (R.id.scroll_container) and two
 * edge indicators, and scrolls by moving that container inside onLayout. Gesture callbacks and the
 * touch listener change the target position mNextX, or start the Scroller, and then request
 * layout. onLayout clamps the target to [mMinX, mMaxX], shifts the container by the change, and
 * keeps reposting layout until the Scroller stops. It then reports the centered item to
 * ScrollerHandler. Dragging against either end shows an indicator and, after 500 ms, asks the
 * handler for older or newer items.
 */
package com.zalnevia.layouts;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.Issue;

public class HScroller extends FrameLayout {
	/**
	 * Frame width, and half of it in mW2; both are set in onSizeChanged.
	 */
	protected int mW;
	protected int mW2;
	/**
	 * Largest horizontal raw-X movement between down and up that still counts as a click; vertical
	 * movement is not checked.
	 */
	protected final float MAX_CLICK_DISTANCE = 10f;
	public static final int MAX_NUM_ITEMS = 20;
	/**
	 * Tag that a child must carry to be added directly to this frame through the addView
	 * overrides.
	 */
	protected static final String SCROLLER_NAV_TAG = "tag_scr_nav";
	/**
	 * Callbacks: loadOlder fires from the left end, loadNewer from the right end, and itemSelected
	 * receives the centered child once motion settles.
	 */
	public interface ScrollerHandler {
		public void loadOlder();
		public void loadNewer();
		public void itemSelected(View item);
	}

	/**
	 * Every container child implementing this is told of each click, with the raw down
	 * coordinates.
	 */
	public interface OnClickHandler {
		public void parentClickHappened(float x, float y, Issue selectedIssue);
	}

	protected int mContentMode;
	private LinearLayout mLoadPrevIndicator;
	private LinearLayout mLoadNextIndicator;
	private boolean mLoadPrev;
	private boolean mLoadNext;
	private boolean mLoadingPrev;
	private boolean mLoadingNext;
	/**
	 * Accumulated left position of the container; each layout adds mCurrentX - mNextX to it.
	 */
	private int mDisplayOffset;
	private int mContainerWidth;
	private int mContainerHeight;
	/**
	 * Item index waiting to be centered on the next layout; -1 means none.
	 */
	private int mScrollToItem;
	private float mTouchDownX;
	private float mTouchDownY;
	private int mItemWidth;
	private int mItemWidth2;
	private int mNumItems;
	/**
	 * mCurrentX is the position already applied to the container; mNextX is the position the next
	 * layout moves to.
	 */
	private int mCurrentX;
	private int mNextX;
	/**
	 * The clamp bounds come from onLayout measurement; until then mMaxX stays at
	 * Integer.MAX_VALUE, so scrolling to the right is unbounded.
	 */
	private int mMaxX;
	private int mMinX;
	private int mContainerOffset;
	private Scroller mScroller;
	private GestureDetector mGesture;
	private ScrollerHandler mScrollerHandler;
	private boolean mIsScrolling;
	private LinearLayout mContainer;
	boolean mIsMobile=false;
	private int mSelectedItemIndex;
	protected Issue selectedIssue;
	/**
	 * Zeroing mContainerWidth makes the next onLayout measure again, and mNumItems is re-read from
	 * the container so new or removed items are counted.
	 */
	private void resetIndexes() {
		mLoadNext = false;
		mLoadPrev = false;
		mLoadingNext = false;
		mLoadingPrev = false;
		this.mDisplayOffset = 0;
		this.mContainerWidth = 0;
		this.mScrollToItem = -1;
		this.mTouchDownX = -1f;
		this.mTouchDownY = -1f;
		this.mItemWidth = 0;
		this.mItemWidth2 = 0;
		this.mNumItems = this.mContainer == null ? 0 : this.mContainer.getChildCount();
		this.mCurrentX = 0;
		this.mNextX = 0;
		this.mSelectedItemIndex = -1;
		this.mIsScrolling = false;
		this.mMaxX = Integer.MAX_VALUE;
		this.mMinX = 0;
		this.mContainerOffset = 0;
	}

	public HScroller(final Context context) {
        super(context);
        init();
    }

    public HScroller(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HScroller(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Clears both flags so a later drag against the right end can show the indicator and trigger
     * loadNewer again.
     */
    public void hideLoadNextIndicator() {
    	mLoadNext = false;
    	mLoadingNext = false;
    	mLoadNextIndicator.setVisibility(View.INVISIBLE);
    }

    public void hideLoadPrevIndicator() {
    	mLoadPrev = false;
    	mLoadingPrev = false;
    	mLoadPrevIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Switches an indicator between idle and loading: gradient, arrow image and content wrapper
     * are swapped for their loading forms. Newer selects the right indicator; otherwise the left
     * one is used.
     */
    protected void setLoadingIndicatorState(boolean newer, boolean loading) {
		final LinearLayout indicator = newer ? mLoadNextIndicator : mLoadPrevIndicator;
		if (loading) {
			if (newer) {
				indicator.findViewById(R.id.load_newer_grad).setVisibility(View.GONE);
				indicator.findViewById(R.id.loading_newer_grad).setVisibility(View.VISIBLE);
				((ImageView)indicator.findViewById(R.id.newer_arrow_ico)).setImageResource(R.drawable.main_loading_box);
				indicator.findViewById(R.id.newer_content_wrap).setVisibility(View.GONE);
				indicator.findViewById(R.id.loading_newer).setVisibility(View.VISIBLE);
			} else {
				indicator.findViewById(R.id.load_older_grad).setVisibility(View.GONE);
				indicator.findViewById(R.id.loading_older_grad).setVisibility(View.VISIBLE);
				((ImageView)indicator.findViewById(R.id.older_arrow_ico)).setImageResource(R.drawable.orange_loading_box);
				indicator.findViewById(R.id.older_content_wrap).setVisibility(View.GONE);
				indicator.findViewById(R.id.loading_older).setVisibility(View.VISIBLE);
			}
		} else if (newer) {
			indicator.findViewById(R.id.loading_newer_grad).setVisibility(View.GONE);
			indicator.findViewById(R.id.load_newer_grad).setVisibility(View.VISIBLE);
			((ImageView)indicator.findViewById(R.id.newer_arrow_ico)).setImageResource(R.drawable.main_downbox);
			indicator.findViewById(R.id.loading_newer).setVisibility(View.GONE);
			indicator.findViewById(R.id.newer_content_wrap).setVisibility(View.VISIBLE);
		} else {
			indicator.findViewById(R.id.loading_older_grad).setVisibility(View.GONE);
			indicator.findViewById(R.id.load_older_grad).setVisibility(View.VISIBLE);
			((ImageView)indicator.findViewById(R.id.older_arrow_ico)).setImageResource(R.drawable.main_upbox);
			indicator.findViewById(R.id.loading_older).setVisibility(View.GONE);
			indicator.findViewById(R.id.older_content_wrap).setVisibility(View.VISIBLE);
		}
	}

    /**
     * Halts any running animation before emptying the container, then resets every index so the
     * next layout starts from position zero.
     */
    public void clear() {
    	mScroller.forceFinished(true);
    	mContainer.removeAllViews();
    	resetIndexes();
    }

    public void setItemSelectedHandler(final ScrollerHandler itemSelectedHandler) {
        mScrollerHandler = itemSelectedHandler;
    }

	@Override
	protected synchronized void onLayout(final boolean changed,  int left,  int top,  int right,  int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Uses the first child's width plus margins for every item. Example: a frame 600 wide
		// gives mW2 300. A 200-wide item with 10+10 margins gives 220, and five items give a
		// container 1100 wide. That yields offset 300-110=190, mMaxX 1100-110-300=690 and mMinX
		// 110-300=-190.
		if (mContainerWidth == 0 && mNumItems != 0) {
			final View v = mContainer.getChildAt(0);
			final MarginLayoutParams lp = (MarginLayoutParams)v.getLayoutParams();
			mItemWidth =  v.getWidth() + (lp == null ? 0 : lp.leftMargin + lp.rightMargin);
			mItemWidth2 = mItemWidth >> 1;
			mContainerWidth = mItemWidth * mNumItems;
			mContainerHeight = mContainer.getHeight();
			final MarginLayoutParams lay = (MarginLayoutParams) mContainer.getLayoutParams();
			lay.width = mContainerWidth;
			lay.height = mContainerHeight;
			mContainer.setLayoutParams(lay);
			mContainerOffset = mW2 - mItemWidth2;
			mMaxX = mContainerWidth - mItemWidth2 - mW2;
			mMinX = mItemWidth2 - mW2;
		}
		// A pending item jump is posted with nodelay, so it happens in one zero-length scroll
		// after this layout completes.
		if (mScrollToItem > -1) {
			final int x = getItemCenter(mScrollToItem);
			mScrollToItem = -1;
			mScroller.forceFinished(true);
			post(new Runnable() { @Override public void run () { scrollTo(x, true); } });
		} else {
			// Advances any fling or animated scroll and takes its current position as the target.
			if (mScroller.computeScrollOffset()) {
				this.mNextX = mScroller.getCurrX();
			}
			if (this.mNextX <= mMinX) {
				this.mNextX = mMinX;
				mScroller.forceFinished(true);
			}
			if (this.mNextX >= mMaxX) {
				this.mNextX = mMaxX;
				mScroller.forceFinished(true);
			}
			// The container moves opposite to the position: raising mNextX by 20 moves the
			// container 20 pixels left.
			this.mDisplayOffset += this.mCurrentX - this.mNextX;
			mContainer.layout(this.mDisplayOffset, 0, this.mDisplayOffset + mContainerWidth, this.mContainerHeight);
			this.mCurrentX = this.mNextX;
			// The selection callback fires only after motion stops with no drag active, only when
			// there are measured items, and only when the centered index changes. Posting keeps the
			// handler out of layout.
			if (mScroller.isFinished()) {
				if (!this.mIsScrolling && mItemWidth > 0) {
					final int cii = getCenteredItemIndex();
					if (this.mSelectedItemIndex != cii) {
						this.mSelectedItemIndex = cii;
						if(mScrollerHandler!=null)
						{
							post(new Runnable() {
								@Override public void run() {mScrollerHandler.itemSelected(mContainer.getChildAt(cii)); }
							});
						}
					}
				}
			} else {
				// keep laying out until the scroller has finished
				post(new Runnable() {
					@Override
					public void run () {
						requestLayout();
					}
				});
			}
		}
	}

    /**
     * Deferred to onLayout so item widths are known before the center position is computed.
     */
    public  synchronized void scrollToItem(final int idx) {
    	mScrollToItem= idx;
    	requestLayout();
    }

    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The inflated content must contain scroll_container and both indicator ids; bringToFront
		// keeps the indicators drawn above the container.
		mContainer = (LinearLayout) findViewById(R.id.scroll_container);
		mNumItems = mContainer.getChildCount();
		mLoadPrevIndicator = (LinearLayout)findViewById(R.id.scroller_prev_indicator);
		mLoadPrevIndicator.bringToFront();
		mLoadNextIndicator = (LinearLayout)findViewById(R.id.scroller_next_indicator);
		mLoadNextIndicator.bringToFront();
	}

    public void addItem(final View v) {
    	mContainer.addView(v);
    	resetIndexes();
    }

    public void addItem(final View v, final int position) {
    	mContainer.addView(v, position);
    	resetIndexes();
    }

    public View createItem(int resourceId, boolean append) {
		// The context must be an Activity. Inflating without attaching gives the view the
		// container's layout params; when append is false, the caller adds it later, for example
		// with addItem.
		final View v = ((Activity)getContext()).getLayoutInflater().inflate(resourceId, mContainer, false);
		if (append) {
			mContainer.addView(v);
			resetIndexes();
		}
		return v;
	}

    private void init() {
    	mContentMode = ZalneviaApplication.CONTENT_MODE_PDF;
        resetIndexes();
        mScroller = new Scroller(getContext());
        mGesture = new GestureDetector(getContext(), mOnGesture);
        this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Only ACTION_UP is handled, and returning false leaves the event unconsumed.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// An indicator shown during a drag but not yet loading is hidden on release,
					// which also cancels its pending delayed load.
					if (mLoadNext && !mLoadingNext) {
						mLoadNextIndicator.setVisibility(View.INVISIBLE);
						mLoadNext = false;
					}
					if (mLoadPrev && !mLoadingPrev) {
						mLoadPrevIndicator.setVisibility(View.INVISIBLE);
						mLoadPrev = false;
					}
					//CLICK
					if (mTouchDownX != -1f && mTouchDownY != -1f && Math.abs(mTouchDownX - event.getRawX()) < MAX_CLICK_DISTANCE) {
						// Converts the tap x to a scroll offset. With mCurrentX -190, mW 600 and a
						// tap at x 300, the offset is -190. getItemIndexAtOffset then computes
						// ceil(110/220)-1 = 0.
						final int cidx = getItemIndexAtOffset(mCurrentX + mW2 - (mW - (int)event.getX()));
						if (cidx != mSelectedItemIndex) {
							mIsScrolling = false;
							post(new Runnable() {
								@Override
								public void run() {
									scrollTo(getItemCenter(cidx), false);
								}
							});
						}
						final float tdx = mTouchDownX;
						final float tdy = mTouchDownY;
						mTouchDownX = -1f;
						mTouchDownY = -1f;
						// Children are told of the click only when no fling or animated scroll was
						// running at release.
						if (mScroller.isFinished()) {
							propagateClick(tdx, tdy,selectedIssue);
						}
					}
					// After a drag, the view snaps 10 ms later to whichever item is centered,
					// unless a fling cleared mIsScrolling first.
					if (mIsScrolling) {
						postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mIsScrolling) {
									mIsScrolling = false;
									handleScrollFinished();
								}
							}
						},
						10);
					}
				}
				return false;
			}
		});
    }

	private void handleScrollFinished() {
		scrollTo(getItemCenter(getCenteredItemIndex()), false);
	}

	private int getCenteredItemIndex() {
		// Derives the index from the container's actual left edge. A left edge of 190 with mW2 300
		// and item width 220 gives -ceil(-0.5) = 0.
		return (int)-Math.ceil((float)(mContainer.getLeft() - mW2) / mItemWidth);
	}

	/**
	 * Animates from the current target to x: with zero duration when nodelay is set, otherwise
	 * with the Scroller's default duration.
	 */
	public synchronized void scrollTo(final int x, final boolean nodelay) {
		if (nodelay) mScroller.startScroll(mNextX, 0, x-mNextX, 0, 0);
		else mScroller.startScroll(mNextX, 0, x-mNextX, 0);
		requestLayout();
	}

    private synchronized void propagateClick(final float x, final float y, Issue issueSelected) {
    	for(int n=0;n<mContainer.getChildCount();n++) {
    		final View child = mContainer.getChildAt(n);
    		if (child instanceof OnClickHandler) {
    			((OnClickHandler)child).parentClickHappened(x, y, issueSelected);
    		}
    	}
    }

    @Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A size change recomputes the half width, forces the container to be measured again, and
		// re-centers the selected item.
		mW2 = w >> 1;
		mW = w;
		if (mItemWidth > 0) {
			mContainerOffset = mW2 - mItemWidth2;
		}
		mContainerWidth = 0;
		if (mSelectedItemIndex != -1) {
			scrollToItem(mSelectedItemIndex);
		}
	}
    @Override
    public boolean dispatchTouchEvent (
    		final MotionEvent ev) {
    	// The non-short-circuit | lets the gesture detector see every event, even those the
    	// children handle.
    	return super.dispatchTouchEvent(ev) | mGesture.onTouchEvent(ev);
	}

	protected boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		mIsScrolling = false;
		synchronized (this) {
			// Velocity is scaled by 0.2 and negated, since a rightward swipe moves toward smaller
			// positions. The fling is bounded by mMinX and mMaxX, and its end is snapped to the
			// nearest item center.
			mScroller.fling(mNextX, 0, -(int)((velocityX*0.2)), 0, mMinX, mMaxX, 0, 0);
			mScroller.setFinalX(getItemCenter(getItemIndexAtOffset(mScroller.getFinalX())));
		}
		requestLayout();
		return true;
	}

	protected int getItemCenter(final int itemIdx) {
		// Scroll position that centers an item: with width 220 and offset 190, item 0 gives -190
		// (mMinX) and item 4 gives 690 (mMaxX).
		return (mItemWidth * itemIdx) - mContainerOffset;
	}

	protected int getItemIndexAtOffset (final float offset) {
		// Clamped to 0..mNumItems-1, so offsets beyond either end map to the first or last item.
		return (int) Math.min(mNumItems-1, Math.max(0, Math.ceil((mW2 + offset) / mItemWidth) - 1));
	}

	/**
	 * Records the raw down point for the click test, and stops any fling so a touch catches the
	 * carousel.
	 */
	protected boolean onDown(final MotionEvent e) {
		mTouchDownX = e.getRawX();
		mTouchDownY = e.getRawY();
		mScroller.forceFinished(true);
		return true;
	}

	private final GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(final MotionEvent e) {
			return HScroller.this.onDown(e);
		}
		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2,
				final float velocityX, final float velocityY) {
			return HScroller.this.onFling(e1, e2, velocityX, velocityY);
		}
		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
				final float distanceX, final float distanceY) {
			// The edge case is reached only when the position is already clamped at an end; the
			// drag distance is then not applied.
			if ((distanceX > 0) && (mCurrentX == mMaxX)) {
				if (!mLoadingNext && !mLoadNext) {
					setLoadingIndicatorState(true, false);
					mLoadNextIndicator.setVisibility(View.VISIBLE);
					mLoadNext = true;
					// loadNext re-checks the flags after 500 ms, so releasing the finger before
					// then clears mLoadNext and no load happens.
					postDelayed(new Runnable() {
						@Override public void run() { loadNext(); }					
					}, 500);
				}
			} else if ((distanceX < 0) && (mCurrentX == mMinX)){
				if (!mLoadingPrev && !mLoadPrev) {
					setLoadingIndicatorState(false, false);
					mLoadPrevIndicator.setVisibility(View.VISIBLE);
					mLoadPrev = true;
					postDelayed(new Runnable() {
						@Override public void run() { loadPrev(); }					
					}, 500);
				}
			} else {
				// Ordinary drag: positive distanceX, a finger moving left, raises the target and
				// moves the content left.
				mIsScrolling = true;
				synchronized (HScroller.this) {
					mNextX += (int) distanceX;
				}
				requestLayout();
			}
			return true;
		}
		// mLoadingPrev stays set until hideLoadPrevIndicator runs, which keeps the indicator and
		// blocks repeat requests.
		protected synchronized void loadPrev() { 
			if (mLoadPrev && !mLoadingPrev && mScrollerHandler != null) {
				mLoadingPrev = true;
				setLoadingIndicatorState(false, true);
				mScrollerHandler.loadOlder();
			}
		}
		protected synchronized void loadNext() {
			if (mLoadNext && !mLoadingNext && mScrollerHandler != null ) {
				mLoadingNext = true;
				setLoadingIndicatorState(true, true);
				mScrollerHandler.loadNewer();
			}
		}
	};

	@Override
	public void addView(final View child, final int index, final android.view.ViewGroup.LayoutParams params) {
		// Items belong in the container via addItem; only views carrying the nav tag may be added
		// to the frame itself.
		if (!child.getTag().equals(SCROLLER_NAV_TAG)) throw new RuntimeException("Cannot add views to this layout");
		super.addView(child, index, params);
	}
	@Override
	public void addView(final View child, final android.view.ViewGroup.LayoutParams params) {
		if (!child.getTag().equals(SCROLLER_NAV_TAG)) throw new RuntimeException("Cannot add views to this layout");
		super.addView(child, params);
	}

	@Override
	public void addView(final View child, final int index) {
		if (!child.getTag().equals(SCROLLER_NAV_TAG)) throw new RuntimeException("Cannot add views to this layout");
		super.addView(child, index);
	}

	@Override
	public void addView(final View child) {
		if (!child.getTag().equals(SCROLLER_NAV_TAG)) throw new RuntimeException("Cannot add views to this layout");
		super.addView(child);
	}

	/**
	 * Passes the mode and login state to every DeloPagerIssue child in the container.
	 */
	public void setContentMode(final int contentMode, boolean isUserLoggedIn, boolean isMobile) {
		mContentMode = contentMode;
		for(int n=0;n<mContainer.getChildCount();n++) {
    		final View v = mContainer.getChildAt(n);
    		if (v instanceof DeloPagerIssue) {
    			((DeloPagerIssue)v).switchContentMode(contentMode, isUserLoggedIn);
			}
		}
		mIsMobile=isMobile;
	}
	/**
	 * The issue stored here is handed to OnClickHandler children on every click.
	 */
	public void setselectedIssue(Issue selectedIssue)
	{
		this.selectedIssue=selectedIssue;
	}
}
