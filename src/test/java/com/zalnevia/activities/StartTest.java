/*
 * Starts both launchers, the single-publication DeloIssuesActivity and the kiosk ZalneviaActivity,
 * against the publisher server that setUp starts, and checks that they show its catalogue. The
 * tests cover the strip of covers with its table of contents and supplement, notices that show
 * once per id, and an error report that cannot be sent being kept in the local error log. Each
 * check first settles the app until the expected views are filled, with a 20000 limit. One test
 * edits the server's private notice list by reflection to change what the server serves.
 */
package com.zalnevia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalnevia.AppHost;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.dialog.Information;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.grid.ThumbGrid;
import com.zalnevia.server.standin.PublisherServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Both launchers start through ZalneviaApplication and show what the server stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Kept so a test can reach the server's notice list.
	 */
	private PublisherServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
	}

	/** D1: the strip of dated covers; the centred (newest) issue shows its TOC and supplement. */
	@Test
	public void deloShowsStripWithTocAndSupplements() {
		// The content mode is stored in the preferences named after DeloIssuesActivity before it
		// starts, and commit() writes it synchronously, so the first load already runs in PDF
		// mode.
		RuntimeEnvironment.getApplication().getSharedPreferences(DeloIssuesActivity.class.getName(), Context.MODE_PRIVATE)
				.edit().putInt(ZalneviaApplication.CONTENT_MODE_KEY, ZalneviaApplication.CONTENT_MODE_PDF).commit();
		Activity activity = Robolectric.buildActivity(DeloIssuesActivity.class).setup().get();
		assertTrue(activity.getApplication() instanceof ZalneviaApplication);
		ViewGroup strip = (ViewGroup) activity.findViewById(R.id.scroll_container);
		TextView toc = (TextView) activity.findViewById(R.id.delo_left_toc_container);
		ViewGroup supplements = (ViewGroup) activity.findViewById(R.id.delo_left_supplements_container);
		// Waits for both the strip and the supplements, since they fill independently.
		assertTrue(AppHost.settleUntil(() -> strip.getChildCount() > 0 && supplements.getChildCount() > 0, 20000));
		// lastissues gives the 10 newest issues, all shown in PDF mode.
		assertEquals(10, strip.getChildCount());
		assertTrue(toc.getText().toString(), toc.getText().toString().contains("Vlada sprejela proračun"));
		assertEquals(1, supplements.getChildCount());
	}

	/** D16: the start-up notice shows once per id. */
	@Test
	public void deloNoticeShowsOnce() {
		assertNoticeShowsOnce(DeloIssuesActivity.class, R.id.notifications_container);
	}

	/** K23: the kiosk's own notice task shows it once per id too. */
	@Test
	public void kioskNoticeShowsOnce() {
		assertNoticeShowsOnce(ZalneviaActivity.class, R.id.zalnevia_banner);
	}

	/** D16: a notice without an image shows its message in the Information dialog, once per id. */
	@Test
	@SuppressWarnings("unchecked")
	public void deloNoticeWithoutImageShowsInformation() throws Exception {
		Field notices = PublisherServer.class.getDeclaredField("notices");
		notices.setAccessible(true);
		// Every notice the server holds loses its image flag; the server keeps answering from this
		// same list, so later requests in the test see the change.
		for (Map<String, Object> n : (List<Map<String, Object>>) notices.get(server)) {
			n.put("image", false);
		}
		Activity first = Robolectric.buildActivity(DeloIssuesActivity.class).setup().get();
		// peek leaves the started intent queued, so the next line can take and inspect it.
		assertTrue(AppHost.settleUntil(() -> shadowOf(first).peekNextStartedActivity() != null, 20000));
		Intent dialog = shadowOf(first).getNextStartedActivity();
		assertEquals(Information.class.getName(), dialog.getComponent().getClassName());
		assertEquals("Dobrodošli v novem kiosku Slovenskih novic!", dialog.getStringExtra("text_key"));

		// A second launch in the same test shares the stored state of the first. After its strip
		// has loaded, no activity has been started, so the notice was not shown again.
		Activity second = Robolectric.buildActivity(DeloIssuesActivity.class).setup().get();
		ViewGroup strip = (ViewGroup) second.findViewById(R.id.scroll_container);
		assertTrue(AppHost.settleUntil(() -> strip.getChildCount() > 0, 20000));
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	private void assertNoticeShowsOnce(Class<? extends Activity> launcher, int bannerId) {
		ActivityController<? extends Activity> first = Robolectric.buildActivity(launcher).setup();
		View banner = first.get().findViewById(bannerId);
		assertTrue(AppHost.settleUntil(() -> banner.getVisibility() == View.VISIBLE, 20000));
		// The first launcher is taken through pause, stop and destroy so it cannot hold or change
		// the banner while the second one runs.
		first.pause().stop().destroy();

		Activity second = Robolectric.buildActivity(launcher).setup().get();
		// The wait ends when either the kiosk shows covers or the single-publication strip has
		// children; the kiosk has no scroll_container, hence the null check. The outcome is not
		// asserted.
		AppHost.settleUntil(() -> coversShown(second.getWindow().getDecorView()) > 0
				|| ((ViewGroup) second.findViewById(R.id.scroll_container) != null
						&& ((ViewGroup) second.findViewById(R.id.scroll_container)).getChildCount() > 0), 20000);
		// Extra settling gives the notice task time to run before the banner is checked; a notice
		// already shown must leave it GONE.
		AppHost.settle(1000);
		assertEquals(View.GONE, second.findViewById(bannerId).getVisibility());
	}

	/** K1 phone: category pages of covers from publications1. */
	@Test
	public void kioskShowsCataloguePhone() {
		assertKioskCatalogue();
	}

	/** K1 tablet: the category grid beside the main menu. */
	@Test
	@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
	public void kioskShowsCatalogueTablet() {
		Activity activity = assertKioskCatalogue();
		assertTrue(activity.findViewById(R.id.main_menu) != null);
	}

	private Activity assertKioskCatalogue() {
		Activity activity = Robolectric.buildActivity(ZalneviaActivity.class).setup().get();
		assertTrue(activity.getApplication() instanceof ZalneviaApplication);
		assertTrue(AppHost.settleUntil(() -> coversShown(activity.getWindow().getDecorView()) > 0, 20000));
		return activity;
	}

	/** Counts the covers in the visible thumb grids. */
	static int coversShown(View view) {
		// A hidden view hides its whole subtree, so it counts as zero without descending.
		if (view.getVisibility() != View.VISIBLE) {
			return 0;
		}
		if (view instanceof ThumbGrid) {
			// A ThumbGrid counts its adapter items, not its laid-out children, and is not searched
			// further.
			return ((ThumbGrid) view).getCount();
		}
		int n = 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				n += coversShown(((ViewGroup) view).getChildAt(i));
			}
		}
		return n;
	}

	/** An error report the server cannot take is kept in the error log of a fresh install. */
	@Test
	public void keepsAnErrorReportThatCannotBeSent() throws Exception {
		System.setProperty("zalnevia.server.url", "http://127.0.0.1:1/REST"); // nothing listens there
		ZalneviaApplication app = (ZalneviaApplication) RuntimeEnvironment.getApplication();
		app.sendErrorReport("Prenos ni uspel");
		// The failed report must be readable as the newest entry of the database error log, with
		// its message unchanged.
		assertEquals("Prenos ni uspel", OpenHelperManager.getHelper(app, DatabaseHelper.class).getLastErrorLog().getMessage());
	}
}
