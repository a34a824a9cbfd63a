/*
 * Robolectric tests of downloading issues as PDF through the DownloadManager service, started from
 * the strip's cover icons or from a kiosk list row. They follow progress, cancel, get refused by
 * the server, queue behind another download, and open the result in the reader. The shadow
 * application only records started services, so runService builds the service from the next
 * recorded intent into the static service field, and the @After method waits for it to stop itself
 * and then destroys it. Holding the PDFRenderer monitor stalls thumbnail rendering so a test can
 * watch or cancel a download midway. Releasing it with doneWithRenderer, using the same owner
 * passed to getInstance, lets the download continue. Outcomes are checked on purchase status
 * icons, notification texts, the issue's folder under data/ and its database rows.
 */
package com.zalnevia.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldelor.slovenskenovice.R;
import com.zalnevia.AppHost;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.DeloIssuesActivity;
import com.zalnevia.activities.dialog.Confirmation;
import com.zalnevia.activities.dialog.DeloLogin;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.activities.dialog.Logout;
import com.zalnevia.activities.IssuesActivity;
import com.zalnevia.activities.ZalneviaActivity;
import com.zalnevia.grid.IssuesGridItem;
import com.zalnevia.grid.ThumbGridItem;
import com.zalnevia.layouts.DeloPagerIssue;
import com.zalnevia.pdfviewer.PdfActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.pdfviewer.PDFRenderer;
import com.zalnevia.layouts.DeloPurchaseStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** D7/D8/D9, K17/K18: download an issue as PDF from the strip or the kiosk, cancel it, read it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadPdfTest {

	/**
	 * Default limit for AppHost.settleUntil waits; longer downloads pass 60000 directly.
	 */
	static final long T = 20000;

	/**
	 * The first recorded text is the waiting label captured before the service ran. A one- or
	 * two-digit percentage must appear on the icon or in a notification. The finished issue has
	 * its fourth page PDF and thumbnail written, four page and thumb rows, and a done notification
	 * whose tap opens PdfActivity.
	 */
	@Test
	public void downloadFreeIssueFromStrip() throws Exception {
		List<String> seen = new ArrayList<>();
		DeloPurchaseStatus status = downloadFromStrip("janez", "janez123", seen);
		Activity a = (Activity) status.getContext();
		assertEquals(a.getString(R.string.waiting_for_download), seen.get(0));
		// The pattern accepts 1% to 99% and not 0% or 100%, so it only matches while the download
		// is in progress.
		assertTrue(seen.toString(), seen.stream().anyMatch(t -> t.matches("[1-9][0-9]?%")));
		assertTrue(status.getIcon(4).isShown());
		// The item's issue id names both the folder under the external files dir and the database
		// key.
		int id = ((DeloPagerIssue) status.getParent()).getIssue().getId();
		File dir = new File(app().getExternalFilesDir(null), "data/" + id);
		assertTrue(new File(dir, "p004.pdf").length() > 0 && new File(dir, "p004_0.png").length() > 0);
		DatabaseHelper db = OpenHelperManager.getHelper(app(), DatabaseHelper.class);
		DIssue row = db.getIssue(String.valueOf(id), false);
		assertEquals(4, db.getPages(row).size());
		assertEquals(4, db.getPageThumbs(row).size());
		// The resource's {0} is replaced by the one- or two-digit pattern, so the notification
		// text becomes a regex matching any progress value in that range.
		String progress = a.getString(R.string._d_download_progress).replace("{0}", "[1-9][0-9]?");
		assertTrue(seen.toString(), seen.stream().anyMatch(t -> t.matches(progress)));
		assertTrue(AppHost.settleUntil(() -> notifications().contains(a.getString(R.string.download_done)), T));
		Notification done = notification(a.getString(R.string.download_done));
		assertEquals(PdfActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * The renderer lock is held until after the cancel is confirmed, so the download cannot finish
	 * first. Afterwards the cover returns to status 2 with its download icon, and the folder, the
	 * row and a cancel notification are checked.
	 */
	@Test
	public void cancelRunningDownload() throws Exception {
		DeloIssuesActivity a = startStripLoggedIn("janez", "janez123");
		DeloPurchaseStatus status = centredStatus(a);
		assertTrue(AppHost.settleUntil(() -> status.getPurchaseStatus() == 2, T));
		int id = ((DeloPagerIssue) status.getParent()).getIssue().getId();
		AppHost.tap(a, status.getIcon(2));
		assertTrue(AppHost.settleUntil(() -> shadowOf(app()).peekNextStartedService() != null, T));
		// A slow device: thumbnails wait on the renderer until the user has cancelled.
		PDFRenderer renderer = PDFRenderer.getInstance(app(), this);
		// runService must run inside the lock; otherwise the thumbnails could render and the
		// download finish before the cancel.
		synchronized (renderer) {
			runService();
			assertTrue(AppHost.settleUntil(() -> status.getIcon(3).getText().toString().matches("[1-9][0-9]?%"), T));
			cancelAndConfirm(a, status);
		}
		renderer.doneWithRenderer(this);
		assertTrue(AppHost.settleUntil(() -> status.getPurchaseStatus() == 2, T));
		assertTrue(status.getIcon(2).isShown());
		assertTrue(!new File(app().getExternalFilesDir(null), "data/" + id).exists());
		DatabaseHelper db = OpenHelperManager.getHelper(app(), DatabaseHelper.class);
		assertEquals(null, db.getIssue(String.valueOf(id), false));
		assertTrue(AppHost.settleUntil(() -> notifications().contains(a.getString(R.string.download_canceled)), T));
	}

	/** The session ended elsewhere: the server refuses the pages, the download fails and leaves nothing behind. */
	@Test
	public void pagesRefusedWithoutEntitlement() throws Exception {
		DeloIssuesActivity a = startStripLoggedIn("janez", "janez123");
		DeloPurchaseStatus status = centredStatus(a);
		assertTrue(AppHost.settleUntil(() -> status.getPurchaseStatus() == 2, T));
		int id = ((DeloPagerIssue) status.getParent()).getIssue().getId();
		String token = ((ZalneviaApplication) app()).getLoggedInUserInfo().getSessionToken();
		new URL(System.getProperty("zalnevia.server.url") + "/logout?ssid=" + token).openStream().close();
		AppHost.tap(a, status.getIcon(2));
		assertTrue(AppHost.settleUntil(() -> shadowOf(app()).peekNextStartedService() != null, T));
		runService();
		// A failing download reports through the dowload_error notification and may take longer
		// than T, hence the 60000 limit.
		assertTrue(AppHost.settleUntil(() -> notifications().contains(a.getString(R.string.dowload_error)), 60000));
		assertTrue(AppHost.settleUntil(() -> status.getPurchaseStatus() == 2, T));
		assertTrue(!new File(app().getExternalFilesDir(null), "data/" + id).exists());
		assertEquals(null, OpenHelperManager.getHelper(app(), DatabaseHelper.class).getIssue(String.valueOf(id), false));
	}

	/** The issue and its supplement tapped one after the other, before the system has created the service: both download. */
	@Test
	public void issueAndSupplementTogether() throws Exception {
		DeloIssuesActivity a = startStripLoggedIn("janez", "janez123");
		DeloPurchaseStatus status = centredStatus(a);
		ViewGroup supplements = a.findViewById(R.id.delo_left_supplements_container);
		assertTrue(AppHost.settleUntil(() -> status.getPurchaseStatus() == 2 && supplements.getChildCount() > 0, T));
		DeloPurchaseStatus supplement = supplements.getChildAt(0).findViewById(R.id.purchaseStatus);
		assertEquals(2, supplement.getPurchaseStatus());
		AppHost.tap(a, status.getIcon(2));
		supplement.getIcon(2).performClick();
		assertTrue(AppHost.settleUntil(() -> shadowOf(app()).getAllStartedServices().size() == 2, T));
		Intent first = shadowOf(app()).getNextStartedService(), second = shadowOf(app()).getNextStartedService();
		// One controller receives both commands with start ids 1 and 2, as a single running
		// service instance would; assigning the static field lets stopService wait for it
		// afterwards.
		service = Robolectric.buildService(DownloadManager.class, first).create().startCommand(0, 1).withIntent(second).startCommand(0, 2);
		assertTrue(AppHost.settleUntil(() -> status.getPurchaseStatus() == 4 && supplement.getPurchaseStatus() == 4, 60000));
	}

	/** Cancelling an issue queued in PDF and in HTML behind a running download drops both. */
	@Test
	public void cancelIssueQueuedInBothModes() throws Exception {
		DeloIssuesActivity a = startStripLoggedIn("janez", "janez123");
		DeloPurchaseStatus status = centredStatus(a);
		ViewGroup supplements = a.findViewById(R.id.delo_left_supplements_container);
		assertTrue(AppHost.settleUntil(() -> status.getPurchaseStatus() == 2 && supplements.getChildCount() > 0, T));
		DeloPurchaseStatus supplement = supplements.getChildAt(0).findViewById(R.id.purchaseStatus);
		int id = ((DeloPagerIssue) status.getParent()).getIssue().getId();
		String waiting = a.getString(R.string.waiting_for_download);
		PDFRenderer renderer = PDFRenderer.getInstance(app(), status);
		// The supplement's download stays stuck inside the lock, which keeps the issue's two
		// requests queued behind it.
		synchronized (renderer) {
			supplement.getIcon(2).performClick();
			assertTrue(AppHost.settleUntil(() -> shadowOf(app()).peekNextStartedService() != null, T));
			runService();
			assertTrue(AppHost.settleUntil(() -> supplement.getIcon(3).getText().toString().matches("[1-9][0-9]?%"), T));
			AppHost.tap(a, status.getIcon(2));
			assertTrue(AppHost.settleUntil(() -> Collections.frequency(notifications(), waiting) == 1, T));
			a.findViewById(R.id.header_html_mode).performClick();
			// In HTML mode the cover again shows status 2, because only the PDF copy was requested
			// so far.
			assertTrue(AppHost.settleUntil(() -> status.getPurchaseStatus() == 2, T));
			AppHost.tap(a, status.getIcon(2));
			assertTrue(AppHost.settleUntil(() -> Collections.frequency(notifications(), waiting) == 2, T));
			cancelAndConfirm(a, status);
		}
		renderer.doneWithRenderer(status);
		// The service stopping itself shows that nothing queued survived the cancel.
		assertTrue(AppHost.settleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 60000));
		assertTrue(!new File(app().getExternalFilesDir(null), "data/" + id).exists());
		// The HTML copy lives in a folder named by the id followed by "html".
		assertTrue(!new File(app().getExternalFilesDir(null), "data/" + id + "html").exists());
		assertEquals(null, OpenHelperManager.getHelper(app(), DatabaseHelper.class).getIssue(String.valueOf(id), true));
	}

	/** K17/K18: from the kiosk's catalogue to the issue list; the row's action button logs in, downloads, then reads. */
	@Test
	public void downloadAndReadFromKioskList() throws Exception {
		AppHost.startServer();
		ZalneviaActivity kiosk = Robolectric.buildActivity(ZalneviaActivity.class).setup().get();
		// A one-slot array lets the helper hand back the row's tag, which is needed to find the
		// row again after rebinding.
		Object[] tag = new Object[1];
		IssuesActivity issues = downloadFromKioskList(kiosk, tag, () -> { });
		View decor = issues.getWindow().getDecorView();
		String read = issues.getString(R.string.action_download_read);
		// The row is looked up through the tag on every poll, because the list may replace the row
		// view while downloading.
		assertTrue(AppHost.settleUntil(() -> withText(decor.findViewWithTag(tag[0]), TextView.class, read) != null, 60000));
		TextView action = (TextView) withText(decor.findViewWithTag(tag[0]), TextView.class, read);
		action.performClick();
		Intent reader = shadowOf(app()).getNextStartedActivity();
		assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
		PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, reader).setup().get();
		assertTrue(pdf.findViewById(R.id.pdf_surface).isShown());
		assertTrue(!pdf.isFinishing());
	}

	/** K9: logging out of the kiosk while a download runs stops it and removes what it had written. */
	@Test
	public void kioskLogoutStopsDownloads() throws Exception {
		AppHost.startServer();
		ZalneviaActivity kiosk = Robolectric.buildActivity(ZalneviaActivity.class).setup().get();
		Object[] tag = new Object[1];
		downloadFromKioskList(kiosk, tag, () -> {
			kiosk.findViewById(R.id.menu_user_button).performClick();
			Logout logout = Robolectric.buildActivity(Logout.class, shadowOf(kiosk).getNextStartedActivity()).setup().get();
			logout.findViewById(R.id.logout).performClick();
			assertTrue(AppHost.settleUntil(() -> ((ZalneviaApplication) app()).getLoggedInUserInfo() == null, T));
		});
		// The row's tag is the issue id, the same number that names its data folder.
		int id = (Integer) tag[0];
		assertTrue(AppHost.settleUntil(() -> !new File(app().getExternalFilesDir(null), "data/" + id).exists(), T));
		assertEquals(null, OpenHelperManager.getHelper(app(), DatabaseHelper.class).getIssue(String.valueOf(id), false));
	}

	/**
	 * Opens the Slovenske novice list from the kiosk, logs in from the row's action button and
	 * downloads the row's issue until its progress shows; then the user does whileRunning.
	 */
	IssuesActivity downloadFromKioskList(ZalneviaActivity kiosk, Object[] tag, Runnable whileRunning) throws Exception {
		View[] cover = new View[1];
		// The assignment inside the condition keeps the found cover, so the view that is clicked
		// is the one the wait saw.
		assertTrue(AppHost.settleUntil(() -> (cover[0] = withText(kiosk.getWindow().getDecorView(), ThumbGridItem.class, "Slovenske novice")) != null, T));
		cover[0].performClick();
		Intent list = shadowOf(app()).getNextStartedActivity();
		ActivityController<IssuesActivity> c = Robolectric.buildActivity(IssuesActivity.class, list).setup();
		IssuesActivity issues = c.get();
		String download = issues.getString(R.string.action_download_issue);
		View[] row = new View[1];
		assertTrue(AppHost.settleUntil(() -> (row[0] = withText(issues.getWindow().getDecorView(), IssuesGridItem.class, download)) != null, T));
		tag[0] = row[0].getTag();
		View decor = issues.getWindow().getDecorView();
		withText(row[0], TextView.class, download).performClick();
		Intent login = shadowOf(app()).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		Login form = Robolectric.buildActivity(Login.class, login).setup().get();
		((TextView) form.findViewById(R.id.UserName)).setText("janez");
		((TextView) form.findViewById(R.id.Password)).setText("janez123");
		form.findViewById(R.id.LoginButton).performClick();
		assertTrue(AppHost.settleUntil(form::isFinishing, T));
		// Pausing and resuming the list lets its onResume pick up the login that happened in
		// another activity.
		c.pause().resume();
		// The list may bind its rows anew; the row is the one tagged with the issue's id.
		assertTrue(AppHost.settleUntil(() -> withText(decor.findViewWithTag(tag[0]), TextView.class, download) != null, T));
		withText(decor.findViewWithTag(tag[0]), TextView.class, download).performClick();
		assertTrue(AppHost.settleUntil(() -> shadowOf(app()).peekNextStartedService() != null, T));
		// A slow device: thumbnails wait on the renderer until the row shows the progress.
		PDFRenderer renderer = PDFRenderer.getInstance(app(), this);
		synchronized (renderer) {
			runService();
			// The row shows a space before the percent sign. As an example, children "12" and "%"
			// join through texts to "12 % ", which this pattern matches.
			assertTrue(AppHost.settleUntil(() -> texts(decor.findViewWithTag(tag[0])).matches(".*[1-9][0-9]? %.*"), T));
			// The callback runs while the lock is held, so it acts before the download can finish.
			whileRunning.run();
		}
		renderer.doneWithRenderer(this);
		return issues;
	}

	/**
	 * Depth-first search returning the first view of cls that is shown and whose joined text
	 * contains text. A parent is tested before its children, and the result is null when nothing
	 * matches or when v itself is null.
	 */
	static View withText(View v, Class<?> cls, String text) {
		if (cls.isInstance(v) && v.isShown() && texts(v).contains(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), cls, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * A TextView gives its own text. A group joins its visible children's texts, each followed by
	 * a space. Any other view gives an empty string.
	 */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE)
					sb.append(texts(((ViewGroup) v).getChildAt(i))).append(' ');
		return sb.toString();
	}

	/** Logs in, taps the download icon under the centred cover (today's free issue) and runs the download. */
	static DeloPurchaseStatus downloadFromStrip(String user, String password, List<String> seen) throws Exception {
		DeloIssuesActivity a = startStripLoggedIn(user, password);
		DeloPurchaseStatus status = centredStatus(a);
		assertTrue(AppHost.settleUntil(() -> status.getPurchaseStatus() == 2, T));
		AppHost.tap(a, status.getIcon(2));
		assertTrue(AppHost.settleUntil(() -> shadowOf(app()).peekNextStartedService() != null, T));
		// Recorded before the service runs, so this entry is the waiting label that the free-issue
		// test expects at index 0.
		seen.add(status.getIcon(3).getText().toString());
		// A slow device: thumbnails wait on the renderer until the progress has been seen.
		PDFRenderer renderer = PDFRenderer.getInstance(app(), status);
		synchronized (renderer) {
			runService();
			// Every poll appends the icon text and then all notification texts. The last entry is
			// therefore the last notification, or the icon text when there is none, and it must
			// end in a spaced percentage.
			assertTrue(AppHost.settleUntil(() -> {
				seen.add(status.getIcon(3).getText().toString());
				seen.addAll(notifications());
				return seen.get(seen.size() - 1).matches(".* [1-9][0-9]? %");
			}, T));
		}
		renderer.doneWithRenderer(status);
		assertTrue(AppHost.settleUntil(() -> {
			return status.getPurchaseStatus() == 4;
		}, 60000));
		return status;
	}

	/** The reader's intent, as the read icon of a downloaded issue starts it. */
	public static Intent downloadFromStripAndTapRead(String user, String password) throws Exception {
		// Other callers get the reader's start intent after a full download made by the given
		// user.
		DeloPurchaseStatus status = downloadFromStrip(user, password, new ArrayList<>());
		Activity a = (Activity) status.getContext();
		AppHost.tap(a, status.getIcon(4));
		Intent read = shadowOf(a).getNextStartedActivity();
		assertEquals(PdfActivity.class.getName(), read.getComponent().getClassName());
		return read;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static List<String> notifications() {
		List<String> texts = new ArrayList<>();
		// String.valueOf turns a notification without text into the string "null" instead of
		// failing.
		for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		return texts;
	}

	static Notification notification(String text) {
		for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
				return n;
		// The failure message lists every current notification text to show what was there
		// instead.
		throw new AssertionError(text + " not in " + notifications());
	}

	/** The strip with the user logged in through the header's account button, switched to PDF with its label. */
	static DeloIssuesActivity startStripLoggedIn(String user, String password) throws Exception {
		AppHost.startServer();
		ActivityController<DeloIssuesActivity> c = Robolectric.buildActivity(DeloIssuesActivity.class).setup();
		login(c, user, password);
		// The PDF mode label is clicked after login, so every strip test works on PDF downloads
		// unless it switches mode itself.
		c.get().findViewById(R.id.header_pdf_mode).performClick();
		return c.get();
	}

	/** The user taps the cover's cancel icon and answers yes in the confirmation. */
	static void cancelAndConfirm(Activity a, DeloPurchaseStatus status) {
		// During a download the cover's icon 3 shows the progress; tapping it asks for
		// confirmation through a started-for-result activity.
		AppHost.tap(a, status.getIcon(3));
		ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
		Confirmation confirm = Robolectric.buildActivity(Confirmation.class, ask.intent).setup().get();
		confirm.findViewById(R.id.yesButton).performClick();
		// The shadow does not deliver results, so the confirmation's code and data are passed back
		// to the activity by hand.
		shadowOf(a).receiveResult(ask.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
	}

	static ServiceController<DownloadManager> service;

	/** The host's part: the system creates the started service and delivers its start command. */
	static void runService() {
		Intent intent = shadowOf(app()).getNextStartedService();
		service = Robolectric.buildService(DownloadManager.class, intent).create().startCommand(0, 1);
	}

	/** The host's part: the system destroys the service once it has stopped itself. */
	@After
	public void stopService() {
		// Reset to null after destroying so the next test neither waits on nor destroys an old
		// service.
		if (service != null) {
			assertTrue(AppHost.settleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), T));
			service.destroy();
			service = null;
		}
	}

	static void login(ActivityController<DeloIssuesActivity> c, String user, String password) {
		Activity a = c.get();
		ViewGroup buttons = a.findViewById(R.id.header_buttons_layout);
		assertTrue(AppHost.settleUntil(() -> buttons.isShown(), T));
		// The account button is the first header button unless the first one is the today button,
		// in which case it is the second.
		View account = buttons.getChildAt(0).getId() == R.id.header_today_button ? buttons.getChildAt(1) : buttons.getChildAt(0);
		account.performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(DeloLogin.class.getName(), intent.getComponent().getClassName());
		DeloLogin login = Robolectric.buildActivity(DeloLogin.class, intent).setup().get();
		((TextView) login.findViewById(R.id.UserName)).setText(user);
		((TextView) login.findViewById(R.id.Password)).setText(password);
		login.findViewById(R.id.LoginButton).performClick();
		assertTrue(AppHost.settleUntil(login::isFinishing, T));
		// The strip is paused and resumed so that it rereads the login made in DeloLogin.
		c.pause().resume();
	}

	/** The purchase status under the cover the strip has centred. */
	public static DeloPurchaseStatus centredStatus(Activity a) {
		ViewGroup container = a.findViewById(R.id.scroll_container);
		View strip = (View) container.getParent();
		int[] at = new int[2];
		strip.getLocationOnScreen(at);
		// The strip's horizontal centre in screen coordinates; for example, a strip at x 0 that is
		// 1280 wide gives 640.
		int mid = at[0] + strip.getWidth() / 2;
		DeloPurchaseStatus[] found = new DeloPurchaseStatus[1];
		assertTrue(AppHost.settleUntil(() -> {
			for (int i = 0; i < container.getChildCount(); i++) {
				View item = container.getChildAt(i);
				int[] p = new int[2];
				item.getLocationOnScreen(p);
				// The interval is half-open, so with mid 640 an item from 400 that is 240 wide
				// (400 to 639) misses and the next one from 640 matches. A boundary belongs to
				// only one item.
				if (item instanceof DeloPagerIssue && p[0] <= mid && mid < p[0] + item.getWidth()) {
					found[0] = item.findViewById(R.id.delopager_item_purchasestatus);
					return true;
				}
			}
			return false;
		}, T));
		// The start-up banner, shown with the strip, goes away with a tap.
		View banner = a.findViewById(R.id.notifications_container);
		if (banner.isShown())
			AppHost.tap(a, banner);
		return found[0];
	}
}
