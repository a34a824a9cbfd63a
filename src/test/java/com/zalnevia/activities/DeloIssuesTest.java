/*
 * Drives DeloIssuesActivity and its HScroller strip against the PublisherServer and reads back the
 * cover dates, which range and daysAgo express as days before the current date. start must run
 * before the view helpers, since it sets ctl, act and strip; DeloDownloadedTest reuses those
 * fields and helpers. Gestures are fed as raw MotionEvents, with the looper advanced between them.
 * Dialogs are built from the intent the activity started, and their result is handed back with
 * receiveResult.
 */
package com.zalnevia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.peldelor.slovenskenovice.R;
import com.zalnevia.AppHost;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.dialog.AccountsTest;
import com.zalnevia.activities.dialog.DateSelectorDialog;
import com.zalnevia.base.Issue;
import com.zalnevia.base.TDate;
import com.zalnevia.download.DownloadPdfTest;
import com.zalnevia.layouts.DeloPagerIssue;
import com.zalnevia.layouts.DeloPurchaseStatus;
import com.zalnevia.layouts.HScroller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** D2-D4: paging the strip, jumping to a date and reloading, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeloIssuesTest {

	ActivityController<DeloIssuesActivity> ctl;
	DeloIssuesActivity act;
	HScroller strip;

	@Before
	public void server() throws Exception {
		AppHost.startServer();
	}

	/** Starts the launcher in the given content mode (0 PDF, 1 HTML) as a former session left it. */
	void start(int mode) {
		// Written with the synchronous commit before the activity is built, so the preference
		// already exists when the activity is created.
		RuntimeEnvironment.getApplication().getSharedPreferences(DeloIssuesActivity.class.getName(), 0)
				.edit().putInt("KEY_CONTENT_MODE", mode).commit();
		ctl = Robolectric.buildActivity(DeloIssuesActivity.class).setup();
		act = ctl.get();
		strip = act.findViewById(R.id.delo_icons_stripe);
		assertTrue(AppHost.settleUntil(() -> loaded() && act.selectedIssue != null, 20000));
	}

	boolean loaded() {
		return strip.isShown() && dates().size() > 0;
	}

	/** Dates of the covers on the strip, in strip order. */
	List<TDate> dates() {
		ViewGroup c = strip.findViewById(R.id.scroll_container);
		List<TDate> l = new ArrayList<>();
		for (int i = 0; i < c.getChildCount(); i++) {
			// Children other than covers are skipped.
			if (c.getChildAt(i) instanceof DeloPagerIssue) {
				l.add(((DeloPagerIssue) c.getChildAt(i)).getIssue().getDate());
			}
		}
		return l;
	}

	/** The issue's date whose cover is centred on the strip. */
	TDate centred() {
		ViewGroup c = strip.findViewById(R.id.scroll_container);
		for (int i = 0; i < c.getChildCount(); i++) {
			View v = c.getChildAt(i);
			// Child edges are relative to the container, so the container's left offset inside the
			// strip is added. For example, a container left of -300 and a cover spanning 700 to
			// 900 give mid 500. That is centred on a 1000-wide strip, since 0 < 100.
			int mid = c.getLeft() + (v.getLeft() + v.getRight()) / 2;
			if (v instanceof DeloPagerIssue && Math.abs(mid - strip.getWidth() / 2) < v.getWidth() / 2) {
				return ((DeloPagerIssue) v).getIssue().getDate();
			}
		}
		// Null when no cover spans the strip's centre.
		return null;
	}

	static TDate daysAgo(int n) {
		Calendar c = Calendar.getInstance();
		// Counted from the current clock, so the expected dates follow the day of the run.
		c.add(Calendar.DATE, -n);
		return new TDate(c);
	}

	static List<TDate> range(int from, int to) {
		List<TDate> l = new ArrayList<>();
		// Descending day counts give dates oldest first. range(9, 0) is ten dates ending today,
		// and from < to gives an empty list.
		for (int i = from; i >= to; i--) {
			l.add(daysAgo(i));
		}
		return l;
	}

	static Intent nextStarted(Activity from, Class<?> cls) {
		Intent i;
		// Each poll removes an intent from the queue, so intents for other classes ahead of the
		// match are gone for later calls.
		while ((i = shadowOf(from).getNextStartedActivity()) != null) {
			if (i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		throw new AssertionError("not started: " + cls);
	}

	void touch(long down, int action, float x) {
		// Every event of one gesture shares the same down time; y is the strip's vertical middle.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, strip.getHeight() / 2f, 0);
		strip.dispatchTouchEvent(e);
		// Returned to the pool once dispatched.
		e.recycle();
	}

	/** Drags a finger across the strip by dx and holds it at the end until the strip is rebuilt. */
	void overscroll(float dx) {
		// Kept to detect the rebuild: a different first child means the strip loaded another page.
		View first = ((ViewGroup) strip.findViewById(R.id.scroll_container)).getChildAt(0);
		float x = strip.getWidth() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x);
		// There are 40 moves of dx/40 each, with 20 ms of looper time before each, so the drag
		// spans 800 ms. A positive dx drags right, toward older covers.
		for (int i = 1; i <= 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			touch(down, MotionEvent.ACTION_MOVE, x + dx * i / 40);
		}
		assertTrue(AppHost.settleUntil(() -> loaded() && ((ViewGroup) strip.findViewById(R.id.scroll_container)).getChildAt(0) != first, 20000));
		for (int i = 0; i < 10; i++) { // the finger rests, then lifts
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Nine still moves at the end point, then the lift.
			touch(down, i < 9 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + dx);
		}
		AppHost.settle(300);
	}

	/** Header date button, the dialog as the user works it (null: cancel), result back to the strip. */
	TDate pickDate(TDate date) {
		((ViewGroup) act.findViewById(R.id.header_buttons_layout)).getChildAt(1).performClick();
		Intent start = nextStarted(act, DateSelectorDialog.class);
		Activity dlg = Robolectric.buildActivity(DateSelectorDialog.class, start).setup().get();
		DatePicker p = dlg.findViewById(R.id.datePicker);
		// DatePicker months start at 0 and TDate months at 1, hence +1 here and -1 below.
		TDate shown = new TDate(p.getYear(), p.getMonth() + 1, p.getDayOfMonth());
		if (date == null) {
			dlg.findViewById(R.id.cancelButton).performClick();
		} else {
			p.updateDate(date.getYear(), date.getMonth() - 1, date.getDay());
			dlg.findViewById(R.id.setButton).performClick();
		}
		assertTrue(dlg.isFinishing());
		// The result goes back to the strip activity by hand, since Robolectric does not deliver
		// it.
		shadowOf(act).receiveResult(start, shadowOf(dlg).getResultCode(), shadowOf(dlg).getResultIntent());
		return shown;
	}

	@Test
	public void overscrollPagesOlderAndNewerCappedAt20() {
		start(0);
		assertEquals(range(9, 0), dates());
		overscroll(3000); // past the oldest cover
		// Seven older dates were added, giving 17 covers from 16 days ago to today, and the newest
		// of the new page is centred.
		assertEquals(range(16, 0), dates());
		assertEquals(daysAgo(10), centred());
		overscroll(3000);
		// A further 7 makes 23 down to 0, which is 24 dates. The 4 newest, 3 to 0 days ago, are
		// dropped.
		assertEquals(range(23, 4), dates()); // 24 merged, the 20 oldest kept
		overscroll(-3000); // past the newest cover
		// Going newer brings back 3 to 0 and drops the 4 oldest, again 20 covers, centring the
		// oldest of the new ones.
		assertEquals(range(19, 0), dates());
		assertEquals(daysAgo(3), centred());
	}

	/** D2: a page past the archive's oldest issue brings only that issue back; it stays centred. */
	@Test
	public void overscrollPastTheOldestIssueKeepsIt() {
		start(0);
		pickDate(daysAgo(27));
		assertTrue(AppHost.settleUntil(() -> loaded() && daysAgo(27).equals(centred()), 20000));
		// Four on each side of 27 would reach 31 days ago, but the archive stops at 29, so only 29
		// to 23 remain.
		assertEquals(range(29, 23), dates());
		overscroll(3000);
		assertEquals(range(29, 23), dates());
		assertEquals(daysAgo(29), centred());
	}

	@Test
	public void dateDialogShowsFourDaysAroundTheDate() {
		start(0);
		pickDate(daysAgo(20));
		assertTrue(AppHost.settleUntil(() -> loaded() && daysAgo(20).equals(centred()), 20000));
		// Four dates on each side of 20 days ago: 24 to 16, nine covers.
		assertEquals(range(24, 16), dates());
		assertEquals(daysAgo(20), pickDate(null)); // reopened on the chosen date; cancel keeps the strip
		AppHost.settle(500);
		assertEquals(range(24, 16), dates());
		assertEquals(daysAgo(20), pickDate(daysAgo(0)));
		assertTrue(AppHost.settleUntil(() -> loaded() && daysAgo(0).equals(centred()), 20000));
		assertEquals(range(9, 0), dates()); // today gives the latest issues
	}

	@Test
	public void htmlModeCentresTheChosenIssue() {
		start(1); // only issues with HTML get a cover: 9, 1 and 0 days ago
		assertEquals(List.of(daysAgo(9), daysAgo(1), daysAgo(0)), dates());
		pickDate(daysAgo(1));
		// Only two covers come back in this mode around that date.
		assertTrue(AppHost.settleUntil(() -> loaded() && dates().size() == 2, 20000));
		assertTrue(AppHost.settleUntil(() -> daysAgo(1).equals(centred()), 5000));
		assertEquals(daysAgo(1), act.selectedIssue.getDate());
	}

	@Test
	public void reloadFromHeaderAndOnResumeAfterTenMinutes() {
		start(0);
		pickDate(daysAgo(20));
		assertTrue(AppHost.settleUntil(() -> loaded() && dates().contains(daysAgo(24)), 20000));
		((ViewGroup) act.findViewById(R.id.header_buttons_layout)).getChildAt(2).performClick();
		assertTrue(AppHost.settleUntil(() -> loaded() && dates().equals(range(9, 0)), 20000));

		pickDate(daysAgo(20));
		assertTrue(AppHost.settleUntil(() -> loaded() && dates().contains(daysAgo(24)), 20000));
		ctl.pause().resume(); // fresh data: no reload
		AppHost.settle(1000);
		assertEquals(range(24, 16), dates());
		ZalneviaApplication app = (ZalneviaApplication) act.getApplication();
		// Moving the last-load time back 600000 ms makes the data stale, so the next resume
		// reloads the latest issues.
		app.setIssuesLastLoadedTimestamp(app.getIssuesLastLoadedTimestamp() - 10 * 60 * 1000);
		ctl.pause().resume();
		assertTrue(AppHost.settleUntil(() -> loaded() && dates().equals(range(9, 0)), 20000));
	}

	/** D7: with no active network reported, the centred cover's download still starts. */
	@Test
	public void downloadStartsWhenNoNetworkIsReportedActive() throws Exception {
		act = AccountsTest.start(DeloIssuesActivity.class, AccountsTest.janezSession(), "janez", "Janez Novak");
		DeloPurchaseStatus status = DownloadPdfTest.centredStatus(act);
		assertEquals(2, status.getPurchaseStatus());
		// With a null active network, getActiveNetworkInfo returns null to the app.
		shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		status.clickAction(true);
		// peek leaves the started service in the queue.
		assertTrue(AppHost.settleUntil(() -> shadowOf(act.getApplication()).peekNextStartedService() != null, 20000));
	}

	/** An emptied strip, as a reload leaves it, selects no item when it is laid out. */
	@Test
	public void emptiedStripSelectsNothing() {
		start(0);
		List<View> selected = new ArrayList<>();
		// The replacement handler records every selection, so none goes unnoticed after clear.
		strip.setItemSelectedHandler(new HScroller.ScrollerHandler() {
			@Override public void loadOlder() {}
			@Override public void loadNewer() {}
			@Override public void itemSelected(View item) { selected.add(item); }
		});
		strip.clear();
		AppHost.settle(500);
		// The list serves as the assertion message, naming any item that was selected.
		assertTrue(selected.toString(), selected.isEmpty());
	}
}
