/*
 * Drives the kiosk launcher ZalneviaActivity under Robolectric against the publisher server that
 * AppHost starts, on both the phone and the tablet layout. The helpers start the kiosk and wait
 * for its catalogue, pick whichever grid is on screen, read cover titles, and find and tap views
 * by their text. storeDownloadedIssue writes issues straight into the database and content
 * directory, so My Issues has something to show without a real download. The static fields kiosk
 * and manageIntent carry state between helpers within one test, so openManage must run before
 * returnFromManage.
 */
package com.zalnevia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.peldelor.slovenskenovice.R;
import com.zalnevia.AppHost;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.Issue;
import com.zalnevia.base.TDate;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPage;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.download.DownloadInfo;
import com.zalnevia.download.DownloadManager;
import com.zalnevia.grid.IssuesGrid;
import com.zalnevia.grid.ThumbItem;
import com.zalnevia.pdfviewer.PdfActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Kiosk jobs K2-K5, K21, K22 from the launcher ZalneviaActivity, on a phone and on a tablet. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
	/**
	 * Robolectric qualifiers for a 600dp-smallest-width landscape screen of 1280x800dp, which
	 * selects the tablet layouts; tests without this Config run on the default screen and hit the
	 * phone branches of grid().
	 */
	static final String TABLET = "sw600dp-w1280dp-h800dp-land";

	// --- helpers ---

	/** Drops the database helper an earlier test's activities left open, so each test has its own DB. */
	@Before
	public void freshDatabase() throws Exception {
		// Waits until the static loader field on Issue is null again, read through reflection, so
		// no load begun by an earlier test's activity is still pending when the shared helper is
		// dropped below.
		Field loader = Issue.class.getDeclaredField("mLoadDownloadedIssuesIdsLoader");
		loader.setAccessible(true);
		AppHost.settleUntil(() -> {
			try {
				return loader.get(null) == null;
			} catch (IllegalAccessException e) {
				// BooleanSupplier cannot throw checked exceptions, so the reflective access error
				// is rethrown unchecked and fails the test.
				throw new IllegalStateException(e);
			}
		}, 20000);
		// With no helper set, the next OpenHelperManager.getHelper builds a fresh DatabaseHelper
		// for this test.
		OpenHelperManager.setHelper(null);
	}

	/**
	 * Controller of the kiosk most recently built by startKiosk; phoneMyIssuesPage uses it to
	 * drive the lifecycle. Activities built directly, as in tabletMyIssuesOffline, do not update
	 * it.
	 */
	static ActivityController<ZalneviaActivity> kiosk;

	static ZalneviaActivity startKiosk() throws Exception {
		AppHost.startServer();
		kiosk = Robolectric.buildActivity(ZalneviaActivity.class).setup();
		ZalneviaActivity a = kiosk.get();
		// Waits for both the application's content and at least one cover in the visible grid, so
		// callers can read titles straight away; fails after the 20000 limit.
		waitFor(() -> ((ZalneviaApplication) a.getApplication()).getContent() != null && grid(a).getCount() > 0);
		return a;
	}

	static void waitFor(BooleanSupplier condition) {
		assertTrue(AppHost.settleUntil(condition, 20000));
	}

	/** The catalogue grid on screen: the tablet's grid, or the phone pager's current page. */
	static GridView grid(Activity a) {
		// A categories pager exists only in the phone layout; without one, the tablet's single
		// thumb grid is returned.
		ViewPager pager = a.findViewById(R.id.categories_pager);
		if (pager == null) {
			return a.findViewById(R.id.thumb_grid);
		}
		// Before the pager has an adapter or its page has a view, an empty detached GridView is
		// returned, so waitFor conditions see a count of 0 instead of failing on null.
		if (pager.getAdapter() == null) {
			return new GridView(a);
		}
		// instantiateItem on a FragmentStatePagerAdapter hands back the fragment already created
		// for that position, so this reaches the page the user sees.
		Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
		return page.getView() == null ? new GridView(a) : page.getView().findViewById(R.id.thumb_grid);
	}

	static List<String> titles(GridView grid) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid.getCount(); i++) {
			// Every adapter item is cast to ThumbItem; a grid holding anything else throws
			// ClassCastException.
			titles.add(((ThumbItem) grid.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	static TextView findText(View v, String text) {
		// Only a visible TextView with exactly equal text matches. Children of a hidden group are
		// still searched, because visibility is checked only on the candidate itself.
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Depth-first: the first match in child order wins, and null comes back when
				// nothing matches.
				TextView found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the view showing the text (or its nearest parent that takes taps). */
	static void tap(View root, String text) {
		View v = findText(root, text);
		assertNotNull(text, v);
		// Labels are often plain TextViews inside a clickable cell, so the walk climbs parents
		// until one has a click listener.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		// Lets the work posted by the click run before the caller checks the result.
		AppHost.settle(100);
	}

	/** Stores an issue the way a finished PDF download leaves it: the DB rows and the page file. */
	static void storeDownloadedIssue(String pub, String pubTitle, int id, String title, int size) throws Exception {
		ZalneviaApplication app = (ZalneviaApplication) RuntimeEnvironment.getApplication();
		DatabaseHelper db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		// The second argument false is passed as the app itself passes it; the directory is
		// created because the PDF is written into it next.
		String dir = app.getContentDirectory(id, false);
		new File(dir).mkdirs();
		try (FileOutputStream out = new FileOutputStream(dir + "/1.pdf")) {
			// The page file is size zero bytes. Two issues of 1500 bytes sum to 3000, which My
			// Issues shows as "3.0KB".
			out.write(new byte[size]);
		}
		// The issue date is today's TDate, which is why
		// phoneManageReadsAndRemovesThenMyIssuesRefreshes expects today in the row subtitle.
		DIssue issue = new DIssue(Integer.toString(id), title, "", "", "", dir, "", "", new TDate().toString(), "",
				new DPublication(pub, pubTitle), 0);
		// The issue row is inserted before the page that is built from it. It is then marked
		// downloaded and updated, leaving it as a finished download leaves it.
		db.insertIssue(issue);
		db.insertPage(new DPage(issue, "application/pdf", "1.pdf", "", dir + "/1.pdf", "", 1, 0, size));
		issue.setDownloaded(true);
		db.updateIssue(issue);
		// Releases the helper taken above, so the helper's use count is back where it was before
		// the call.
		OpenHelperManager.releaseHelper();
	}

	/**
	 * The request intent from the My Issues cover tap, kept so returnFromManage can answer that
	 * same request.
	 */
	static Intent manageIntent;

	/** Taps the My Issues cover and starts the manage screen it asks for. */
	static IssuesActivity openManage(ZalneviaActivity a, String pubTitle) {
		tap(grid(a), pubTitle);
		// The cover must start the manage screen for a result; a plain startActivity leaves
		// nothing here, and the null dereference fails the test.
		manageIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		Intent intent = manageIntent;
		assertTrue(intent.getBooleanExtra(IssuesActivity.MANAGE_SUBSCRIPTIONS, false));
		IssuesActivity m = Robolectric.buildActivity(IssuesActivity.class, intent).setup().get();
		IssuesGrid rows = m.findViewById(R.id.issues_grid);
		// Waits for both adapter rows and laid-out child views, because the callers reach rows
		// through getChildAt(0).
		waitFor(() -> rows.getCount() > 0 && rows.getChildCount() > 0);
		return m;
	}

	/** Hands the manage screen's result back to the kiosk, as the system does when it closes. */
	static void returnFromManage(ZalneviaActivity a, IssuesActivity m) {
		waitFor(m::isFinishing);
		// Robolectric does not route a finished activity's result back, so the kiosk receives the
		// manage screen's result code by hand, with no data intent.
		shadowOf(a).receiveResult(manageIntent, shadowOf(m).getResultCode(), null);
		AppHost.settle(200);
	}

	// --- K2 browse by category and subcategory ---

	@Test
	@Config(qualifiers = TABLET)
	public void tabletBrowsesCategoryAndSubcategory() throws Exception {
		ZalneviaActivity a = startKiosk();
		// On the tablet the catalogue opens on its first category, with titles in the order the
		// server lists them.
		assertEquals(Arrays.asList("Slovenske novice", "Delo"), titles(grid(a)));
		// The category buttons sit in the main menu wrapper; tapping one replaces the grid's
		// content straight away, so the titles are asserted without waiting.
		tap(a.findViewById(R.id.main_menu_buttons_wrapper), "Revije");
		assertEquals(Arrays.asList("Vikend magazin", "Ona"), titles(grid(a)));
		// A subcategory narrows the current category to its own publications; here two titles
		// become one.
		tap(a.findViewById(R.id.main_menu_subitems_grid), "Dom in vrt");
		assertEquals(Arrays.asList("Vikend magazin"), titles(grid(a)));
	}

	@Test
	public void phoneBrowsesCategoryAndSubcategory() throws Exception {
		ZalneviaActivity a = startKiosk();
		// The phone menu is searched from the window root, reached through a view known to exist;
		// its labels are in upper case.
		View menu = a.findViewById(R.id.menu_search).getRootView();
		tap(menu, "REVIJE");
		// Unlike the tablet, the phone pager fills its pages asynchronously, so the check waits.
		waitFor(() -> titles(grid(a)).equals(Arrays.asList("Vikend magazin", "Ona")));
		tap(menu, "DOM IN VRT");
		waitFor(() -> titles(grid(a)).equals(Arrays.asList("Vikend magazin")));
	}

	// --- K3 sort by date or by title ---

	@Test
	@Config(qualifiers = TABLET)
	public void tabletSortsByTitleAndDate() throws Exception {
		ZalneviaActivity a = startKiosk();
		tap(a.findViewById(R.id.main_menu_buttons_wrapper), "Revije");
		a.findViewById(R.id.main_menu_sort_by_title).performClick();
		// Sorting by title gives alphabetical order; sorting by date then restores the order the
		// catalogue arrived in.
		assertEquals(Arrays.asList("Ona", "Vikend magazin"), titles(grid(a)));
		a.findViewById(R.id.main_menu_sort_by_date).performClick();
		assertEquals(Arrays.asList("Vikend magazin", "Ona"), titles(grid(a)));
	}

	@Test
	public void phoneSortsByTitleThroughTheDialog() throws Exception {
		ZalneviaActivity a = startKiosk();
		tap(a.findViewById(R.id.menu_search).getRootView(), "REVIJE");
		waitFor(() -> titles(grid(a)).equals(Arrays.asList("Vikend magazin", "Ona")));
		a.findViewById(R.id.button_sort).performClick();
		AppHost.settle(200);
		// The phone opens its sort choices as a dialog fragment tagged "sort_dialog", found after
		// the settle above has committed it.
		android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag("sort_dialog");
		dialog.getDialog().findViewById(R.id.text_sort_by_title).performClick();
		waitFor(() -> titles(grid(a)).equals(Arrays.asList("Ona", "Vikend magazin")));
	}

	// --- K4 search by title, the match highlighted ---

	static void assertHighlighted(GridView grid, String title, String match) {
		AppHost.settle(200);
		assertEquals(Arrays.asList(title), titles(grid));
		// The grid is measured and laid out at 800x800 so it creates its child views; without
		// this, getChildAt(0) is null.
		grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 800, 800);
		Spanned shown = (Spanned) ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText();
		// Exactly one UnderlineSpan must cover the match. With query "ONA" and title "Ona", the
		// span covers "Ona", so matching ignores case and the span keeps the title's casing.
		UnderlineSpan[] spans = shown.getSpans(0, shown.length(), UnderlineSpan.class);
		assertEquals(1, spans.length);
		assertEquals(match, shown.subSequence(shown.getSpanStart(spans[0]), shown.getSpanEnd(spans[0])).toString());
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletSearchFiltersAndHighlights() throws Exception {
		ZalneviaActivity a = startKiosk();
		((EditText) a.findViewById(R.id.sort_edit_text)).setText("novi");
		assertHighlighted(grid(a), "Slovenske novice", "novi");
	}

	@Test
	public void phoneSearchActivityFiltersAndHighlights() throws Exception {
		ZalneviaActivity a = startKiosk();
		a.findViewById(R.id.menu_search).performClick();
		// On the phone, the search menu item opens a separate SearchActivity, which is built from
		// the recorded intent.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		((EditText) s.findViewById(R.id.search_box)).setText("ONA");
		assertHighlighted(s.findViewById(R.id.thumb_grid), "Ona", "Ona");
	}

	// --- K5 change the country; the catalogue reloads ---

	static void changeCountry(ZalneviaActivity a, String country) {
		Spinner spinner = a.findViewById(R.id.app_country_spinner);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Every item whose label contains the text gets selected, so with several matches the
			// last one wins.
			if (spinner.getItemAtPosition(i).toString().contains(country)) {
				spinner.setSelection(i);
			}
		}
		AppHost.settle(200);
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletCountryChangeReloads() throws Exception {
		ZalneviaActivity a = startKiosk();
		// The catalogue reloads for the new country, and its first category then holds a single
		// title.
		changeCountry(a, "Hrva");
		waitFor(() -> titles(grid(a)).equals(Arrays.asList("Slovenske novice")));
	}

	@Test
	public void phoneCountryChangeReloads() throws Exception {
		ZalneviaActivity a = startKiosk();
		changeCountry(a, "Hrva");
		View menu = a.findViewById(R.id.menu_search).getRootView();
		// The phone waits until the new country's category label shows in the menu as well as the
		// reloaded grid, because the tap below needs that label.
		waitFor(() -> findText(menu, "ZABAVA") != null && titles(grid(a)).equals(Arrays.asList("Slovenske novice")));
		tap(menu, "ZABAVA");
		waitFor(() -> titles(grid(a)).equals(Arrays.asList("Vikend magazin")));
	}

	// --- K21 My Issues with count and size, also offline ---

	static void assertMyIssue(GridView grid, String title, String count, String size) {
		// Lays out the grid first so the cover's child view exists. The count label is a string
		// resource, a space and the number.
		grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 800, 800);
		assertEquals(Arrays.asList(title), titles(grid));
		View cover = grid.getChildAt(0);
		assertEquals(count, ((TextView) cover.findViewById(R.id.my_issues_count)).getText().toString());
		assertEquals(size, ((TextView) cover.findViewById(R.id.my_issues_size)).getText().toString());
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletMyIssuesOffline() throws Exception {
		storeDownloadedIssue("delo_delo", "Delo", 200000, "Delo 1", 1500);
		storeDownloadedIssue("delo_delo", "Delo", 200001, "Delo 2", 1500);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the kiosk is built directly rather than through startKiosk, whose
		// wait needs server content; My Issues is shown from the database.
		shadowOf(cm).setActiveNetworkInfo(null);
		ZalneviaActivity a = Robolectric.buildActivity(ZalneviaActivity.class).setup().get();
		AppHost.settle(300);
		// Two stored issues of 1500 bytes each give the count 2 and the size 3000 bytes, shown as
		// "3.0KB".
		assertMyIssue(grid(a), "Delo", a.getString(R.string.num_issues) + " 2", "3.0KB");
	}

	@Test
	public void phoneMyIssuesPage() throws Exception {
		ZalneviaActivity a = startKiosk();
		a.findViewById(R.id.menu_my_issues).performClick();
		String none = a.getString(R.string.issues_no_issues_on_device_text);
		waitFor(() -> findText(a.getWindow().getDecorView(), none) != null);
		// a download finishes in another screen; the kiosk comes back to the front
		storeDownloadedIssue("delo_ona", "Ona", 400000, "Ona 1", 2500);
		// Runs the kiosk through pause, stop, restart, start and resume, as happens when it
		// returns to the front; that path must reload My Issues. One issue of 2500 bytes shows as
		// "2.5KB".
		kiosk.pause().stop().restart().start().resume();
		waitFor(() -> grid(a).getCount() > 0);
		assertMyIssue(grid(a), "Ona", a.getString(R.string.publication_number_of_downloaded_text) + " 1", "2.5KB");
		assertNull(findText(a.getWindow().getDecorView(), none));
	}

	// --- K22 manage downloaded issues: read, remove, cancel; returning refreshes My Issues ---

	static void removeFirstRow(IssuesActivity m) {
		View row = ((IssuesGrid) m.findViewById(R.id.issues_grid)).getChildAt(0);
		((ViewGroup) row.findViewById(R.id.grid_item_btn_container)).getChildAt(1).performClick();
		AppHost.settle(200);
		android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) m.getSupportFragmentManager().findFragmentByTag("remove_issue_dialog");
		// Removal only happens after the confirm dialog, tagged "remove_issue_dialog", is
		// accepted.
		dialog.getDialog().findViewById(R.id.custom_dialog_accept_button).performClick();
	}

	@Test
	public void phoneManageReadsAndRemovesThenMyIssuesRefreshes() throws Exception {
		storeDownloadedIssue("delo_ona", "Ona", 400000, "Ona 1", 2500);
		ZalneviaActivity a = startKiosk();
		a.findViewById(R.id.menu_my_issues).performClick();
		waitFor(() -> grid(a).getCount() > 0);
		IssuesActivity m = openManage(a, "Ona");
		View first = ((IssuesGrid) m.findViewById(R.id.issues_grid)).getChildAt(0);
		// The subtitle is the stored issue's date, which storeDownloadedIssue set to today.
		assertEquals(new TDate().toOutString(), ((TextView) first.findViewById(R.id.issue_subtitleView)).getText().toString());
		tap(((IssuesGrid) m.findViewById(R.id.issues_grid)).getChildAt(0), m.getString(R.string.read_issue_button_text));
		Intent read = shadowOf(m).getNextStartedActivity();
		assertEquals(PdfActivity.class.getName(), read.getComponent().getClassName());
		// The reader is started with the issue's id under the "external_id" extra.
		assertEquals(400000, read.getIntExtra("external_id", 0));

		removeFirstRow(m);
		returnFromManage(a, m);
		// Removing an issue makes the manage screen finish with RESULT_OK, which tells the kiosk
		// to refresh.
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		// Removal deletes the issue's content directory on disk, and the refreshed My Issues is
		// then empty with the phone's empty-page text.
		assertTrue(!new File(((ZalneviaApplication) a.getApplication()).getContentDirectory(400000, false)).exists());
		assertEquals(0, grid(a).getCount());
		assertNotNull(findText(grid(a).getRootView(), a.getString(R.string.issues_no_issues_on_device_text)));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletManageRemovesThenMyIssuesRefreshes() throws Exception {
		storeDownloadedIssue("delo_delo", "Delo", 200000, "Delo 1", 1500);
		ZalneviaActivity a = startKiosk();
		a.findViewById(R.id.main_my_issues_button).performClick();
		waitFor(() -> grid(a).getCount() > 0);
		IssuesActivity m = openManage(a, "Delo");
		assertEquals(View.GONE, m.findViewById(R.id.config_button).getVisibility()); // no date in manage mode
		removeFirstRow(m);
		returnFromManage(a, m);
		assertEquals(0, grid(a).getCount());
		// The tablet reports an empty My Issues through message_view with the no_purchases text,
		// not the phone's empty-page text.
		assertEquals(a.getString(R.string.no_purchases), ((TextView) a.findViewById(R.id.message_view)).getText().toString());
	}

	@Test
	public void manageCancelsRunningDownload() throws Exception {
		storeDownloadedIssue("delo_delo", "Delo", 200000, "Delo 1", 1500);
		ZalneviaActivity a = startKiosk();
		a.findViewById(R.id.menu_my_issues).performClick();
		waitFor(() -> grid(a).getCount() > 0);
		IssuesActivity m = openManage(a, "Delo");
		View row = ((IssuesGrid) m.findViewById(R.id.issues_grid)).getChildAt(0);

		// The download service runs and reports the issue as being fetched (again).
		org.robolectric.android.controller.ServiceController<DownloadManager> service = Robolectric.buildService(DownloadManager.class).create();
		Issue issue = new Issue();
		issue.setId(200000);
		issue.setTitle("Delo 1");
		issue.setPublicationTitile("Delo");
		// DownloadInfo is built and set to DOWNLOADING through its non-public constructor and
		// setter, reached by reflection; the arguments are passed as they stand.
		Constructor<DownloadInfo> c = DownloadInfo.class.getDeclaredConstructor(Issue.class, String.class, boolean.class, int.class);
		c.setAccessible(true);
		DownloadInfo running = c.newInstance(issue, "delo_delo", false, 2);
		Method status = DownloadInfo.class.getDeclaredMethod("setStatus", int.class);
		status.setAccessible(true);
		status.invoke(running, DownloadInfo.Status.DOWNLOADING);
		((ZalneviaApplication) a.getApplication()).downloadProgressDispatcher.update(running);
		AppHost.settle(200);

		tap(row, m.getString(R.string.stop_download_button_text));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(m::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		service.destroy();
	}

	/** K10: the tablet's issue list, rotated, still holds one list. */
	@Test
	@Config(qualifiers = TABLET)
	public void tabletIssueListKeepsOneListWhenRotated() throws Exception {
		ZalneviaActivity a = startKiosk();
		tap(grid(a), "Slovenske novice");
		// Tapping a cover starts the issue list, which is built from that recorded intent.
		ActivityController<IssuesActivity> issues = Robolectric.buildActivity(IssuesActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		// The portrait qualifier is added before recreate, so the rebuilt activity takes the
		// portrait resources; the list must still hold exactly one child.
		RuntimeEnvironment.setQualifiers("+port");
		issues.recreate();
		assertEquals(1, ((ViewGroup) issues.get().findViewById(R.id.issues_list)).getChildCount());
	}
}
