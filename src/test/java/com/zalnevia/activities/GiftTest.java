/*
 * Exercises sending, accepting and dismissing gifts through the app's screens. The outcome is
 * checked directly against the PublisherServer's HTTP endpoints. Server-side setup and checks go
 * through AccountsTest.call, so gifts can be created and counted without any activity. The UI
 * parts start the kiosk with or without a session and walk from its covers to IssuesActivity,
 * Login and GiftActivity.
 */
package com.zalnevia.activities;

import static com.zalnevia.activities.dialog.AccountsTest.call;
import static com.zalnevia.activities.dialog.AccountsTest.click;
import static com.zalnevia.activities.dialog.AccountsTest.finishes;
import static com.zalnevia.activities.dialog.AccountsTest.next;
import static com.zalnevia.activities.dialog.AccountsTest.startKiosk;
import static com.zalnevia.activities.dialog.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnevia.AppHost;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.dialog.AccountsTest;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.download.DownloadManager;
import com.zalnevia.grid.IssuesGridItem;
import com.zalnevia.grid.ThumbGridItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Gifts from the kiosk (issue 10: K19 send, K20 receive) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GiftTest {

	/**
	 * Sent as the password parameter of the receiving account's login.
	 */
	static final String MOJCA_SHA = "dff8bef083bce5d05bae84e8236841563b3d7133c3464288f76199075df6bfb6";

	ZalneviaApplication app;

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		app = (ZalneviaApplication) RuntimeEnvironment.getApplication();
	}

	static <V extends View> List<V> views(View root, Class<V> cls, List<V> found) {
		// Only the view's own visibility is checked, and children are searched even under a hidden
		// parent. Matches are added depth-first to found, which is returned.
		if (cls.isInstance(root) && root.getVisibility() == View.VISIBLE) {
			found.add(cls.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				views(((ViewGroup) root).getChildAt(i), cls, found);
			}
		}
		return found;
	}

	/** Taps the Slovenske novice cover and returns its issue list once the rows are there. */
	static IssuesActivity openIssues(ZalneviaActivity kiosk) {
		for (ThumbGridItem cover : views(kiosk.getWindow().getDecorView(), ThumbGridItem.class, new ArrayList<>())) {
			// Taps the first cover whose visible texts include exactly "Slovenske novice".
			if (views(cover, TextView.class, new ArrayList<>()).stream().anyMatch(t -> t.getText().toString().equals("Slovenske novice"))) {
				cover.performClick();
				break;
			}
		}
		IssuesActivity issues = next(kiosk, IssuesActivity.class);
		// Gift buttons appearing is taken as the sign that the issue rows have loaded.
		assertTrue(AppHost.settleUntil(() -> !giftButtons(issues).isEmpty(), 20000));
		return issues;
	}

	static List<ImageButton> giftButtons(Activity issues) {
		List<ImageButton> buttons = new ArrayList<>();
		for (IssuesGridItem row : views(issues.getWindow().getDecorView(), IssuesGridItem.class, new ArrayList<>())) {
			// Every visible ImageButton in every row counts as a gift button, in layout order, so
			// index 0 is in the first row.
			buttons.addAll(views(row, ImageButton.class, new ArrayList<>()));
		}
		return buttons;
	}

	static void sendGiftFromDialog(IssuesActivity issues, String email) {
		// Cleared first so the wait below ends only on the toast from this send.
		ShadowToast.reset();
		giftButtons(issues).get(0).performClick();
		// Gives the dialog fragment's transaction time to commit so the tag lookup finds it.
		AppHost.settle(200);
		DialogFragment dialog = (DialogFragment) issues.getSupportFragmentManager().findFragmentByTag("send_gift_dialog");
		assertNotNull(dialog);
		((TextView) dialog.getDialog().findViewById(R.id.address_edittext)).setText(email);
		dialog.getDialog().findViewById(R.id.send_gift_textview).performClick();
		assertTrue(AppHost.settleUntil(() -> ShadowToast.getLatestToast() != null, 20000));
	}

	static String mojcaSession() throws Exception {
		return call("login/?username=mojca&password=" + MOJCA_SHA, null).getString("sessionToken");
	}

	static int mojcasGifts() throws Exception {
		// Counts the receiving account's pending gifts, logging in afresh for each call.
		return call("checkgift/", mojcaSession()).getJSONArray("gifts").length();
	}

	/** Janez sends mojca the given issues (index of delo_slovenskenovice) through the server's own endpoint. */
	static int janezGives(int... indices) throws Exception {
		String janez = AccountsTest.janezSession();
		int id = 0;
		for (int i : indices) {
			// The issue list is fetched again for each index; the returned id is that of the last
			// gift sent.
			id = call("lastissues/delo_slovenskenovice/", null).getJSONObject("publication").getJSONArray("issues")
					.getJSONObject(i).getInt("id");
			// A null error field means the server accepted the gift.
			assertTrue(call("sendgift/?issue=" + id + "&email=mojca@example.com", janez).isNull("error"));
		}
		return id;
	}

	static int status(String url, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The session travels in the ZALNEVIA_SSID header. getResponseCode sends the request and
		// returns statuses such as 403 as values.
		c.setRequestProperty("ZALNEVIA_SSID", token);
		return c.getResponseCode();
	}

	@Test
	public void giftButtonAsksToLogInThenSendsOrShowsTheServersError() throws Exception {
		ZalneviaActivity kiosk = startKiosk(null, null, null);
		IssuesActivity issues = openIssues(kiosk);
		// While logged out, the gift button opens Login instead of the send dialog.
		giftButtons(issues).get(0).performClick();
		Login login = next(issues, Login.class);
		type(login, R.id.UserName, "janez");
		type(login, R.id.Password, "janez123");
		click(login, R.id.LoginButton);
		assertTrue(finishes(login));
		// Gives the looper 300 ms after the login finishes before the gift button is tapped again.
		AppHost.settle(300);

		sendGiftFromDialog(issues, "mojca@example.com");
		assertEquals(issues.getString(R.string.gift_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(1, mojcasGifts());

		sendGiftFromDialog(issues, "janez@example.com");
		// Sending to the logged-in account's own address shows the server's error text unchanged.
		assertEquals("Darila ne morete poslati sebi.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void giftShownAfterLoginIsAcceptedEntitledAndDownloaded() throws Exception {
		int id = janezGives(1);
		String page = call("content/delo_slovenskenovice/" + id, null).getJSONObject("issue").getJSONArray("pages")
				.getJSONObject(0).getJSONArray("urls").getString(0);
		// Before the gift is accepted, the receiver's session is refused the gifted issue's first
		// page.
		assertEquals(403, status(page, mojcaSession()));
		ZalneviaActivity kiosk = startKiosk(null, null, null);
		click(kiosk, R.id.menu_user_button);
		Login login = next(kiosk, Login.class);
		type(login, R.id.UserName, "mojca");
		type(login, R.id.Password, "mojca123");
		click(login, R.id.LoginButton);
		assertTrue(finishes(login));
		// Logging in with a pending gift opens GiftActivity on its own.
		GiftActivity gifts = next(kiosk, GiftActivity.class);
		ListView list = gifts.findViewById(R.id.listViewGifts);
		assertTrue(AppHost.settleUntil(() -> list.getChildCount() == 1, 20000));
		list.getChildAt(0).findViewById(R.id.buttonGetGift).performClick();
		assertTrue(finishes(gifts));
		assertEquals(gifts.getString(R.string.gift_accepted_message), ShadowToast.getTextOfLatestToast());

		// Accepting starts DownloadManager. The page is then served to the app's session with 200,
		// and no gift stays pending.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DownloadManager.class.getName(), service.getComponent().getClassName());
		assertEquals(200, status(page, app.getLoggedInUserInfo().getSessionToken()));
		assertEquals(0, mojcasGifts());
	}

	@Test
	public void giftsShownAtStartAreDismissedOneByOne() throws Exception {
		janezGives(1, 4);
		ZalneviaActivity kiosk = startKiosk(mojcaSession(), "mojca", "Mojca Kovač");
		GiftActivity gifts = next(kiosk, GiftActivity.class);
		ListView list = gifts.findViewById(R.id.listViewGifts);
		for (int left = 2; left > 0; left--) {
			// Copied into an effectively final local so the lambda can use it.
			int rows = left;
			assertTrue(AppHost.settleUntil(() -> list.getChildCount() == rows, 20000));
			ShadowToast.reset();
			// The top row is always dismissed, so the count falls from 2 to 1 to 0.
			list.getChildAt(0).findViewById(R.id.buttonCancel).performClick();
			assertTrue(AppHost.settleUntil(() -> ShadowToast.getLatestToast() != null, 20000));
			assertEquals(gifts.getString(R.string.gift_dismissed_message), ShadowToast.getTextOfLatestToast());
		}
		// Once the last gift is dismissed, the activity finishes itself.
		assertTrue(gifts.isFinishing());
		assertEquals(0, mojcasGifts());
	}
}
