/*
 * Displays a page addressed by two numbers: the page file (pageNumber) and the page inside that
 * file (pageIdx). showPage records the position, shows the decoded thumbnail at once and asks
 * render for the full page. The render runs on a single daemon thread and posts the bitmap back.
 * onDraw draws the rendered bitmap when present, otherwise the thumbnail, letterboxed and shifted
 * by the current drag. mRequest is a generation counter bumped by each render and by a detach, and
 * a result is used only if no newer request exists.
 */
package com.zalnevia.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zalnevia.pdfviewer.foxit.service.FoxitDoc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows one PDF page at a time, fitted to the view. Pages run through the page files and through
 * the pages inside each file. A horizontal swipe turns the page, a tap is reported to the
 * listener. While a page renders on the render thread its thumbnail is shown.
 */
public class PDFSurface extends View {

	private static final String TAG = PDFSurface.class.getName();

	public interface Listener {
		void singleTap();

		void pageChanged(int pageNumber, int pageIdx);
	}

	private PdfActivity.IssueContent mContent;
	private String mPassword;
	private Listener mListener;
	private PDFRenderer mRenderer;

	private int mPageNumber;
	private int mPageIdx;
	private Bitmap mThumb;
	private Bitmap mPageBitmap;
	/**
	 * Written on the main thread and read on the render thread, hence volatile.
	 */
	private volatile int mRequest;

	private final ExecutorService mRenderThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "PDFSurface");
			t.setDaemon(true);
			return t;
		}
	});
	/**
	 * Incremented before each submit and decremented in a finally block, so a failing render still
	 * lowers it.
	 */
	private final AtomicInteger mPending = new AtomicInteger();

	private final GestureDetector mGestureDetector;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private float mDownX;
	private float mDragX;
	/**
	 * Set by a fling so that the ACTION_UP check does not turn the page a second time for the same
	 * gesture.
	 */
	private boolean mTurned;

	public PDFSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mListener != null)
					mListener.singleTap();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only mostly horizontal flings turn the page, and a leftward fling (negative
				// velocity) goes forward.
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					mTurned = true;
					turnPage(velocityX < 0 ? 1 : -1);
				}
				return true;
			}
		});
	}

	/**
	 * selectPage and turnPage do nothing until this has set mContent; this call always opens page
	 * 0 of the first file.
	 */
	public void setContent(PdfActivity.IssueContent content, String password) {
		mContent = content;
		mPassword = password;
		mRenderer = PDFRenderer.getInstance(getContext(), this);
		showPage(0, 0);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void selectPage(int pageNumber, int pageIdx) {
		if (mContent == null || pageNumber < 0 || pageNumber >= mContent.pageCount())
			return;
		// pageIdx is clamped into the file: 5 in a file of three pages becomes 2, and -1 becomes
		// 0. An out-of-range pageNumber is ignored.
		showPage(pageNumber, Math.max(0, Math.min(pageIdx, pagesInFile(pageNumber) - 1)));
	}

	/**
	 * True while a render (or the release of the renderer) is still running on the render thread.
	 */
	public boolean isStopping() {
		return mPending.get() > 0;
	}

	/**
	 * A file with no thumbnails still counts as one page, so the clamp and the turn logic never
	 * see a zero count.
	 */
	private int pagesInFile(int pageNumber) {
		return Math.max(1, mContent.thumbsCount(pageNumber));
	}

	/**
	 * @param direction 1 for the next page, -1 for the previous one
	 */
	private void turnPage(int direction) {
		if (mContent == null)
			return;
		int number = mPageNumber;
		// Crossing a file boundary: forward from the last page of file 2 goes to file 3, page 0;
		// back from page 0 of file 2 goes to the last page of file 1, page 2 if it has three.
		// Going below file 0 or past the last file is dropped by the range check.
		int idx = mPageIdx + direction;
		if (idx >= pagesInFile(number)) {
			number++;
			idx = 0;
		} else if (idx < 0) {
			number--;
			idx = number < 0 ? 0 : pagesInFile(number) - 1;
		}
		if (number < 0 || number >= mContent.pageCount())
			return;
		showPage(number, idx);
		// Only user turns are reported; showPage reached through selectPage or setContent does not
		// call pageChanged.
		if (mListener != null)
			mListener.pageChanged(number, idx);
	}

	private void showPage(int pageNumber, int pageIdx) {
		mPageNumber = pageNumber;
		mPageIdx = pageIdx;
		// The previous rendered bitmap is dropped so onDraw falls back to the new thumbnail until
		// its render arrives. decodeFile gives null for an unreadable file, which leaves a plain
		// grey view.
		mPageBitmap = null;
		mThumb = BitmapFactory.decodeFile(mContent.getPageThumbUrl(pageNumber, pageIdx));
		invalidate();
		render();
	}

	private void render() {
		final int width = getWidth();
		final int height = getHeight();
		// Before the first layout the size is 0 and nothing is queued; onSizeChanged calls render
		// again once a size is known.
		if (mContent == null || mRenderer == null || width == 0 || height == 0)
			return;
		// Values are copied into finals so the task works on this request's state even if the page
		// changes meanwhile.
		final int request = ++mRequest;
		final String path = mContent.getPageUrl(mPageNumber);
		final int pageIdx = mPageIdx;
		final PDFRenderer renderer = mRenderer;
		final String password = mPassword;
		mPending.incrementAndGet();
		mRenderThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A newer request or a detach has made this one stale, so it is skipped before
					// the file is opened.
					if (request != mRequest)
						return;
					FoxitDoc doc = renderer.mPDFFunc.createFoxitDoc(path, password);
					float pageWidth = doc.GetPageWidth(pageIdx);
					float pageHeight = doc.GetPageHeight(pageIdx);
					doc.close();
					// Fits the whole page: a 600 x 800 page in a 1080 x 1920 view gives min(1.8,
					// 2.4) = 1.8.
					float scale = Math.min(width / pageWidth, height / pageHeight);
					final Bitmap bitmap = renderer.renderBitmap(new CropedPage(path, pageIdx, pageWidth, pageHeight, scale, 0, 0),
							new RectF(0, 0, width, height), password);
					post(new Runnable() {
						@Override
						public void run() {
							// Checked again on the main thread, because the page may have changed
							// while rendering.
							if (request == mRequest) {
								mPageBitmap = bitmap;
								invalidate();
							}
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "Error rendering " + path + " page " + pageIdx, e);
				} finally {
					mPending.decrementAndGet();
				}
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The old bitmap was sized for the previous dimensions, so it is dropped and the page is
		// rendered again.
		mPageBitmap = null;
		render();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Makes every queued or running render stale. The release is queued behind them on the
		// same single thread, so it runs after they finish, and shutdown lets queued tasks
		// complete while refusing new ones.
		mRequest++;
		if (mRenderer != null) {
			final PDFRenderer renderer = mRenderer;
			mRenderer = null;
			mPending.incrementAndGet();
			mRenderThread.execute(new Runnable() {
				@Override
				public void run() {
					renderer.doneWithRenderer(PDFSurface.this);
					mPending.decrementAndGet();
				}
			});
			mRenderThread.shutdown();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees each event before the switch, so a fling sets mTurned before the
		// ACTION_UP case runs.
		mGestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDragX = 0;
			mTurned = false;
			break;
		case MotionEvent.ACTION_MOVE:
			mDragX = event.getX() - mDownX;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Without a fling, a drag longer than a quarter of the width turns the page, which is
			// more than 270 pixels on a 1080-pixel view; dragging left goes forward.
			if (!mTurned && Math.abs(mDragX) > getWidth() / 4)
				turnPage(mDragX < 0 ? 1 : -1);
			mDragX = 0;
			invalidate();
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.DKGRAY);
		Bitmap bitmap = mPageBitmap != null ? mPageBitmap : mThumb;
		if (bitmap == null)
			return;
		// Letterboxed fit: a 400 x 600 bitmap in an 800 x 1000 view scales by min(2.0, 1.67) =
		// 1.67 to about 667 x 1000, with its left edge at about 67 plus the drag offset.
		float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		float w = bitmap.getWidth() * scale;
		float h = bitmap.getHeight() * scale;
		float left = (getWidth() - w) / 2 + mDragX;
		float top = (getHeight() - h) / 2;
		canvas.drawBitmap(bitmap, null, new RectF(left, top, left + w, top + h), mPaint);
	}
}
