/*
 * Robolectric tests of a publication's issue list, reached as a user would: startKiosk opens the
 * catalogue, a cover tap yields the IssuesActivity intent, and openIssues builds that activity,
 * waits for the grid's issues and lays the grid out so its rows exist as children. Expected dates
 * are built relative to today with daysAgo, and compared with the grid's publish dates as TDate
 * strings. Each test starts on KioskTest's fresh database. Most cases run twice: once in the
 * default phone configuration and once with the TABLET qualifiers.
 */
package com.zalnevia.activities;

import static com.zalnevia.activities.KioskTest.TABLET;
import static com.zalnevia.activities.KioskTest.findText;
import static com.zalnevia.activities.KioskTest.grid;
import static com.zalnevia.activities.KioskTest.startKiosk;
import static com.zalnevia.activities.KioskTest.tap;
import static com.zalnevia.activities.KioskTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldelor.slovenskenovice.R;
import com.zalnevia.base.TDate;
import com.zalnevia.grid.IssueItem;
import com.zalnevia.grid.IssuesGrid;
import com.zalnevia.grid.IssuesGridItem;
import com.zalnevia.grid.IssuesGridRefreshView;
import com.zalnevia.issues.IssueDetailsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Issue list jobs K10-K13: a publication's issues, older issues, a date jump and details. */
@RunWith(RobolectricTestRunner.class)
public class IssuesListTest {

	@Before
	public void freshDatabase() throws Exception {
		// KioskTest's setup is reused so both classes start from the same database.
		new KioskTest().freshDatabase();
	}

	/** Taps the publication's cover in the catalogue and starts the issue list it asks for. */
	static IssuesActivity openIssues(String title) throws Exception {
		ZalneviaActivity a = startKiosk();
		// Vikend titles are listed under the magazines tab. The tablet menu is used when present,
		// otherwise the phone root view, with the label cased as each layout shows it.
		if (title.startsWith("Vikend")) {
			View tabletMenu = a.findViewById(R.id.main_menu_buttons_wrapper);
			tap(tabletMenu != null ? tabletMenu : a.findViewById(R.id.menu_search).getRootView(), tabletMenu != null ? "Revije" : "REVIJE");
			waitFor(() -> KioskTest.titles(grid(a)).contains(title));
		}
		tap(grid(a), title);
		Intent intent = shadowOf(a).getNextStartedActivity();
		IssuesActivity list = Robolectric.buildActivity(IssuesActivity.class, intent).setup().get();
		waitFor(() -> rows(list).getIssues() != null);
		// The grid is laid out explicitly so firstIssueRow and findText find its row children.
		layout(rows(list));
		return list;
	}

	static IssuesGrid rows(IssuesActivity list) {
		return list.findViewById(R.id.issues_grid);
	}

	static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 800, 4000);
	}

	static String daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -days);
		return new TDate(c).toString();
	}

	static List<String> dates(IssuesGrid grid) {
		List<String> dates = new ArrayList<>();
		for (IssueItem item : grid.getIssues()) {
			dates.add(item.getPublishDate().toString());
		}
		return dates;
	}

	static List<String> daysAgo(int from, int to, int step) {
		List<String> dates = new ArrayList<>();
		// Both ends are inclusive: (0, 9, 1) gives ten dates from today back to nine days ago, and
		// (2, 30, 7) gives days 2, 9, 16, 23 and 30.
		for (int d = from; d <= to; d += step) {
			dates.add(daysAgo(d));
		}
		return dates;
	}

	static IssuesGridItem firstIssueRow(IssuesGrid grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Children that are not IssuesGridItem are skipped, so the first actual issue row is
			// returned.
			if (grid.getChildAt(i) instanceof IssuesGridItem) {
				return (IssuesGridItem) grid.getChildAt(i);
			}
		}
		throw new AssertionError("no issue row");
	}

	// --- K10 open a publication's issue list ---

	static void assertIssueList(IssuesActivity list) {
		IssuesGrid grid = rows(list);
		assertEquals(daysAgo(0, 9, 1), dates(grid));
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.buy_subscribe_btn).getVisibility());
		ViewGroup buttons = firstIssueRow(grid).findViewById(R.id.button_container);
		assertEquals(2, buttons.getChildCount());
		assertTrue(((TextView) buttons.getChildAt(0)).getText().length() > 0);
		// The last adapter position is the refresh view the pull test drags.
		assertTrue(grid.getAdapter().getView(grid.getCount() - 1, null, grid) instanceof IssuesGridRefreshView);
	}

	@Test
	public void phoneOpensIssueList() throws Exception {
		IssuesActivity list = openIssues("Slovenske novice");
		assertIssueList(list);
		assertEquals("SLOVENSKE NOVICE", ((TextView) list.findViewById(R.id.title_bar).findViewById(R.id.title)).getText().toString());
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletOpensIssueListInTabletLayout() throws Exception {
		IssuesActivity list = openIssues("Slovenske novice");
		assertIssueList(list);
		assertNotNull(list.findViewById(R.id.config_button));
		assertEquals("SLOVENSKE NOVICE", ((TextView) list.findViewById(R.id.title)).getText().toString());
	}

	// --- K11 pull on the last row to load older issues ---

	@Test
	public void pullLoadsOlderIssuesWithoutRepeating() throws Exception {
		IssuesActivity list = openIssues("Slovenske novice");
		IssuesGrid grid = rows(list);
		// The DOWN goes to the refresh view at y 3000; the MOVE and UP go to the grid at y 100, a
		// 2900 px upward pull.
		View refresh = grid.getAdapter().getView(grid.getCount() - 1, null, grid);
		long t = SystemClock.uptimeMillis();
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 3000, 0));
		grid.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
		grid.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 100, 0));
		waitFor(() -> grid.getIssues().size() > 10);
		// The next load must bring exactly days 10 to 19 after the first ten, with no date
		// repeated.
		assertEquals(daysAgo(0, 19, 1), dates(grid));
	}

	// --- K12 jump to a date, or "not found" ---

	static void chooseDate(IssuesActivity list, View dateButton, int daysAgo) {
		dateButton.performClick();
		View popup = list.findViewById(R.id.configurationPopup);
		assertEquals(View.VISIBLE, popup.getVisibility());
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		((DatePicker) popup.findViewById(R.id.popup_date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		popup.findViewById(R.id.popup_date_button).performClick();
	}

	@Test
	public void phoneDateJumpListsIssuesUpToTheDate() throws Exception {
		IssuesActivity list = openIssues("Vikend magazin");
		assertEquals(daysAgo(2, 30, 7), dates(rows(list)));
		chooseDate(list, list.findViewById(R.id.change_date_button), 12);
		// Of days 2, 9, 16, 23 and 30, those on or before a date 12 days back are 16, 23 and 30,
		// so three issues remain.
		waitFor(() -> rows(list).getIssues().size() == 3);
		assertEquals(daysAgo(16, 30, 7), dates(rows(list)));
		String subtitle = ((TextView) list.findViewById(R.id.title_bar).findViewById(R.id.subtitle)).getText().toString();
		assertEquals(list.getString(R.string.issues_view_subtitle_dynamic).replace("{0}", new TDate(daysAgo(12)).toOutString()), subtitle);
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletDateJumpBeforeFirstIssueSaysNotFound() throws Exception {
		IssuesActivity list = openIssues("Vikend magazin");
		// 40 days back lies before the oldest listed issue at 30 days.
		chooseDate(list, list.findViewById(R.id.config_button), 40);
		String notFound = list.getString(R.string.issues_not_found).replace("{0}", new TDate(daysAgo(40)).toOutString());
		waitFor(() -> {
			// The grid is laid out again on every poll so the not-found row becomes a child that
			// findText can reach.
			layout(rows(list));
			return findText(rows(list), notFound) != null;
		});
	}

	// --- K13 issue details with the large image ---

	@Test
	public void phoneShowsIssueDetailsWithImage() throws Exception {
		IssuesActivity list = openIssues("Vikend magazin");
		IssueItem first = rows(list).getIssues().get(0);
		firstIssueRow(rows(list)).findViewById(R.id.issue_select_image).performClick();
		View details = list.findViewById(R.id.details_title_bar);
		assertTrue(details.isShown());
		assertEquals(first.getTitle(), ((TextView) details.findViewById(R.id.title)).getText().toString());
		assertEquals(first.getPublishDate().toOutString(), ((TextView) details.findViewById(R.id.subtitle)).getText().toString());
		ImageView image = list.findViewById(R.id.image_view);
		waitFor(() -> image.getDrawable() != null);
		layout(list.findViewById(R.id.details_view));
		assertTrue(image.getHeight() > 0);
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletShowsIssueDetailsWithImage() throws Exception {
		IssuesActivity list = openIssues("Vikend magazin");
		IssueItem first = rows(list).getIssues().get(0);
		firstIssueRow(rows(list)).findViewById(R.id.issue_select_image).performClick();
		IssueDetailsView details = list.findViewById(R.id.details_view);
		assertTrue(details.isShown());
		assertNotNull(findText(details, first.getTitle()));
		// The image is taken by position, as the details view's third child.
		ImageView image = (ImageView) details.getChildAt(2);
		waitFor(() -> image.getDrawable() != null);
	}
}
