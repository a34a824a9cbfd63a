/*
 * Drives the PDF reader under Robolectric with native graphics through a downloaded issue.
 * DownloadPdfTest's download flow supplies the read intent, PdfActivity is built from it, and each
 * step checks the page from the title text or by counting pixels in screenshots of the decor view.
 * The helpers below turn rows, swipes and screenshots into plain calls, and every wait polls
 * through AppHost.settleUntil with the limit T. A second test shows that an intent for an issue
 * with no file makes the reader finish at once. After each test the download service is stopped
 * again.
 */
package com.zalnevia.pdfviewer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldelor.slovenskenovice.R;
import com.zalnevia.AppHost;
import com.zalnevia.download.DownloadPdfTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** D9/R1-R3: read a downloaded PDF issue: pages, tap, swipe, header, resume, help, thumbnails, TOC. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReaderTest {

	/**
	 * Limit passed to every AppHost.settleUntil wait in this class.
	 */
	static final long T = 20000;

	@Test
	public void readDownloadedIssue() throws Exception {
		Intent read = DownloadPdfTest.downloadFromStripAndTapRead("janez", "janez123");
		ActivityController<PdfActivity> c = Robolectric.buildActivity(PdfActivity.class, read).setup();
		PdfActivity a = c.get();
		TextView title = a.findViewById(R.id.pdf_layout_title_tv);
		String pages = a.getString(R.string.zalnevia_s_page);
		// The page string holds {0} and {1} placeholders, filled here by plain replace with page 1
		// of the issue's 4 pages; the title's real text is the assertion message, so a failure
		// shows what was read.
		assertTrue(title.getText().toString(), title.getText().toString().endsWith(pages.replace("{0}", "1").replace("{1}", "4")));
		// Besides waiting for white paper, this writes the frame to target/reader.png, and its
		// pixels are then checked for the large page number.
		Bitmap shot = waitForPage(a, "target/reader.png");
		// The stand-in draws the page number "1" large in black in the middle of a white page.
		assertTrue(dark(shot, 0.35f, 0.65f) > 200);

		// A swipe to the left turns to page 2, a tap shows the navigation, another hides it.
		View surface = a.findViewById(R.id.pdf_surface);
		// A share of -0.6 moves the finger to the left by 60% of the surface width; for example,
		// 600 px on a 1000 px wide surface.
		swipe(a, surface, -0.6f);
		assertTrue(title.getText().toString().endsWith(pages.replace("{0}", "2").replace("{1}", "4")));
		View header = a.findViewById(R.id.pdf_header_toc_layout);
		AppHost.tap(a, surface);
		assertTrue(AppHost.settleUntil(header::isShown, T));

		// The TOC is shown first; its entry for page 3 opens page 3.
		ListView toc = a.findViewById(R.id.pdf_toc_listview);
		// Waiting for child rows as well as visibility is needed because clickRow only searches
		// rows that are already laid out.
		assertTrue(AppHost.settleUntil(() -> toc.isShown() && toc.getChildCount() > 0, T));
		waitForPage(a, "target/reader-toc.png");
		// clickRow casts each row to PdfSurfaceTocItem, so the TOC rows must be of that view type.
		clickRow(toc, (row) -> ((PdfSurfaceTocItem) row).getPage() == 3);
		assertTrue(title.getText().toString().endsWith(pages.replace("{0}", "3").replace("{1}", "4")));

		// The pager icon shows the thumbnail grid; its 4th page thumbnail opens page 4.
		AppHost.tap(a, a.findViewById(R.id.pdf_header_pager));
		GridView grid = a.findViewById(R.id.pdf_pager_gridview);
		// More than 4 children must exist so that child 4, the fifth cell, can be clicked; its
		// position and id are both passed as 4.
		assertTrue(AppHost.settleUntil(() -> grid.isShown() && grid.getChildCount() > 4, T));
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		assertTrue(title.getText().toString().endsWith(pages.replace("{0}", "4").replace("{1}", "4")));
		// The TOC icon beside it, within the header on a phone too, brings the TOC back.
		AppHost.tap(a, ((ViewGroup) a.findViewById(R.id.pdf_header_navigation_layout)).getChildAt(2));
		assertTrue(AppHost.settleUntil(() -> toc.isShown() && !grid.isShown(), T));
		AppHost.tap(a, surface);
		// A second tap on the surface hides the header again, so the help step below starts from a
		// closed header.
		assertTrue(AppHost.settleUntil(() -> !header.isShown(), T));

		// Help opens from the header and closes with a tap.
		AppHost.tap(a, surface);
		a.findViewById(R.id.left_sideblock_bt).performClick();
		View help = a.findViewById(R.id.help_layer);
		assertTrue(help.isShown());
		help.performClick();
		assertTrue(!help.isShown());

		// Leaving and reopening the issue resumes at page 4.
		c.pause().stop().destroy();
		PdfActivity again = Robolectric.buildActivity(PdfActivity.class, read).setup().get();
		TextView title2 = again.findViewById(R.id.pdf_layout_title_tv);
		assertTrue(title2.getText().toString().endsWith(pages.replace("{0}", "4").replace("{1}", "4")));
		Bitmap shot4 = waitForPage(again, "target/reader-resumed.png");
		assertTrue(dark(shot4, 0.35f, 0.65f) > 200);
	}

	/** An issue that is not (or no longer) on the device, e.g. from an old notification, closes the reader. */
	@Test
	public void issueNotOnDeviceClosesReader() {
		// Only ids are given and nothing was downloaded for issue 4242 in this test.
		Intent read = new Intent().putExtra("publication_id", "delo_slovenskenovice").putExtra("external_id", 4242);
		ActivityController<PdfActivity> c = Robolectric.buildActivity(PdfActivity.class, read).create();
		// Only create() has run, so the reader must call finish during onCreate for this to hold.
		assertTrue(c.get().isFinishing());
		c.destroy();
	}

	@After
	public void stopService() {
		// A new DownloadPdfTest instance is used only to reach its stopService, which runs after
		// each test here.
		new DownloadPdfTest().stopService();
	}

	interface RowTest {
		boolean is(View row);
	}

	/**
	 * Searches only the rows laid out now. The adapter position passed is the first visible
	 * position plus the child index, and the id is 0. It throws when no row matches.
	 */
	static void clickRow(ListView list, RowTest test) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (test.is(list.getChildAt(i))) {
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				return;
			}
		}
		throw new AssertionError("no such row");
	}

	/** Waits until the surface shows a rendered page (white paper), then writes the screenshot. */
	static Bitmap waitForPage(Activity a, String file) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap[] shot = new Bitmap[1];
		// Each poll draws the whole decor view into a new bitmap, so the bitmap left in shot[0] is
		// the frame that passed.
		assertTrue(AppHost.settleUntil(() -> {
			shot[0] = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot[0]));
			// Passes once more than a fifth of the window is pure white; for example, more than
			// 96,000 of the 480,000 pixels of an 800x600 window.
			return white(shot[0]) > root.getWidth() * root.getHeight() / 5;
		}, T));
		try (FileOutputStream out = new FileOutputStream(new File(file))) {
			shot[0].compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return shot[0];
	}

	/**
	 * Samples every second pixel on every second row and multiplies by 4 to estimate the full
	 * count; only exact opaque white counts, so anti-aliased or tinted paper does not.
	 */
	static int white(Bitmap b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y += 2)
			for (int x = 0; x < b.getWidth(); x += 2)
				if (b.getPixel(x, y) == Color.WHITE)
					n++;
		return n * 4;
	}

	/** Near-black pixels in the horizontal band between the given fractions of the height. */
	static int dark(Bitmap b, float from, float to) {
		int n = 0;
		// The band runs from the row at height*from, rounded down, to below height*to; for
		// example, 0.35 and 0.65 on a 1000 px tall bitmap scan rows 350 to 649. The alpha is
		// masked off before the compare.
		for (int y = (int) (b.getHeight() * from); y < b.getHeight() * to; y++)
			for (int x = 0; x < b.getWidth(); x++)
				if ((b.getPixel(x, y) & 0xffffff) < 0x202020)
					n++;
		return n;
	}

	/** A finger drawn across the view by the given share of its width. */
	static void swipe(Activity a, View v, float share) {
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		// The finger starts at the view's centre in screen coordinates and moves only
		// horizontally, by dx.
		float x = p[0] + v.getWidth() / 2f, y = p[1] + v.getHeight() / 2f, dx = v.getWidth() * share;
		long t = SystemClock.uptimeMillis();
		// All three events share the down time t, and their event times step 100 and 400 ms on, so
		// the gesture spans 400 ms.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x + dx, y, 0));
		// Lets the page turn finish before the caller reads the title.
		AppHost.settle(300);
	}
}
