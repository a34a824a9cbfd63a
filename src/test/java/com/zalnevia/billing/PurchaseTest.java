/*
 * Robolectric tests of buying issues and subscriptions against the test server that AppHost starts
 * before each test. Purchases are made from the strip's purchase dialog, from the issue list's buy
 * button, through the list's subscription dialog, and by activating an existing print
 * subscription. Most cases run twice: first with the billing service left unpaid, then after
 * MarketBillingService.payNextPurchase, so the unpaid pass must leave the screen usable for the
 * paid one. The tests find real views by id, class or text with the collect walk, build activities
 * from the intents their shadows recorded, and poll AppHost.settleUntil until the server's answer
 * shows.
 */
package com.zalnevia.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.zalnevia.AppHost;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.DeloIssuesActivity;
import com.zalnevia.activities.IssuesActivity;
import com.zalnevia.activities.ZalneviaActivity;
import com.zalnevia.activities.dialog.ExistingSubscribersActivation;
import com.zalnevia.activities.dialog.Information;
import com.zalnevia.grid.IssuesGridItem;
import com.zalnevia.grid.ThumbGridItem;
import android.support.v4.app.DialogFragment;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.activities.dialog.PurchaseDialog;
import com.zalnevia.layouts.DeloPagerIssue;
import com.zalnevia.layouts.DeloPurchaseStatus;
import com.zalnevia.rest.ZalneviaServer;
import com.zalnevia.base.ProductKey;
import com.zalnevia.base.UserLoginInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Buying: D6 (PurchaseDialog), K14 (single issue), K15 (subscription), K16 (existing subscribers). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * The running application, used for resources, login state and as the context for built
	 * intents.
	 */
	private ZalneviaApplication app;
	/**
	 * The strip item that openPurchaseDialog tapped last; d6 passes it back as the stale item so
	 * the next wait only ends once the strip has rebuilt that item.
	 */
	private DeloPagerIssue tapped;

	/**
	 * Every test needs the test server running before any activity asks it for issues, logins or
	 * purchases.
	 */
	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		app = (ZalneviaApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * The first pass is logged out, so the dialog shows only the login notice. After login, each
	 * pass waits for a rebuilt strip item, buys the issue (the first of the two buttons), and
	 * expects purchase status 1 again when unpaid or 2 when paid.
	 */
	@Test
	@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
	public void d6BuyFromStripOnlyAfterServerValidatesPaidPurchase() throws Exception {
		DeloIssuesActivity delo = Robolectric.buildActivity(DeloIssuesActivity.class).setup().get();
		View banner = delo.findViewById(R.id.notifications_container); // the start notice covers the strip
		// The banner is tapped away first because openPurchaseDialog taps the strip item itself.
		assertTrue(AppHost.settleUntil(() -> banner.getVisibility() == View.VISIBLE, 20000));
		AppHost.tap(delo, banner);
		// Passing null as the stale item means any item for yesterday's issue will do.
		PurchaseDialog dialog = openPurchaseDialog(delo, null);
		assertEquals(app.getString(R.string.must_be_logged_in), text(dialog, R.id.dialog_message));
		assertEquals(View.GONE, dialog.findViewById(R.id.products_list).getVisibility());

		// Logging in makes the strip rebuild its items, which is why the loop's first
		// openPurchaseDialog waits for an item other than the one tapped while logged out.
		app.userLogedIn(session("mojca"), true);
		for (boolean paid : new boolean[] { false, true }) {
			dialog = openPurchaseDialog(delo, tapped);
			List<View> buy = new ArrayList<>();
			collect(dialog.getWindow().getDecorView(), v -> v.getId() == R.id.buy_product_button, buy);
			assertEquals(2, buy.size()); // the issue and the monthly subscription
			if (paid) {
				// Only the next purchase is paid, so each paid pass has to arm it again right
				// before the click.
				MarketBillingService.payNextPurchase();
			}
			buy.get(0).performClick();
			assertTrue(dialog.isFinishing());
			// After the purchase the strip replaces the item, so waiting for a new instance
			// ensures the status read below is the updated one.
			assertTrue(AppHost.settleUntil(() -> find(delo) != null && find(delo) != tapped, 20000));
			assertEquals(paid ? 2 : 1, status(find(delo)).getPurchaseStatus());
		}
	}

	/**
	 * Clicks the row's buy button twice. Unpaid, the label stays "Kupi" and an Information
	 * activity starts. Paid, the label becomes "Prenesi" and nothing is started. Between the two
	 * passes the progress circle must show and then hide again.
	 */
	@Test
	public void k14BuySingleIssueFromList() throws Exception {
		IssuesActivity list = openList("mojca").get();
		// This picks the first grid item that still offers the "Kupi" label, so an issue already
		// bought cannot be chosen.
		View item = views(list, v -> v instanceof IssuesGridItem && !views(v, t -> t instanceof TextView
				&& "Kupi".equals(((TextView) t).getText().toString())).isEmpty()).get(0);
		// The button is the first descendant whose parent is the row's button container, not a
		// view found by its own id.
		TextView buy = (TextView) views(item, v -> ((View) v.getParent()).getId() == R.id.button_container).get(0);
		for (boolean paid : new boolean[] { false, true }) {
			if (paid) {
				MarketBillingService.payNextPurchase();
			}
			buy.performClick();
			assertEquals(View.VISIBLE, item.findViewById(R.id.progress_circle_view).getVisibility());
			assertTrue(AppHost.settleUntil(() -> item.findViewById(R.id.progress_circle_view).getVisibility() == View.GONE, 20000));
			assertEquals(paid ? "Prenesi" : "Kupi", buy.getText().toString());
			// started drains the recorded starts, so the unpaid pass's Information intent is
			// consumed and cannot be seen again by the paid pass.
			assertEquals(!paid, started(list, Information.class) != null);
		}
	}

	/**
	 * The unpaid pass leaves the subscription dialog open, which is what lets the paid pass click
	 * the same row again. After the paid purchase the list reloads as subscribed and its subscribe
	 * button disappears.
	 */
	@Test
	public void k15SubscribeReloadsListAsSubscribed() throws Exception {
		IssuesActivity list = openList("mojca").get();
		views(list, v -> v.getId() == R.id.buy_subscribe_btn).get(0).performClick();
		// A short settle lets the click show the dialog fragment before it is looked up by its
		// tag.
		AppHost.settle(300);
		DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("subscription_dialog");
		// The expected header is the loaded-issues message with its {0} filled in by the
		// publication name, the same text the list shows once the user is subscribed.
		String subscribed = app.getString(R.string.issues_grid_activity_loaded_issues_message).replace("{0}", "Slovenske novice");
		for (boolean paid : new boolean[] { false, true }) {
			List<View> rows = new ArrayList<>();
			collect(dialog.getDialog().getWindow().getDecorView(), v -> v.getId() == R.id.subscription_name, rows);
			assertEquals("Mesečna naročnina", ((TextView) rows.get(0)).getText().toString());
			if (paid) {
				MarketBillingService.payNextPurchase();
			}
			((View) rows.get(0).getParent()).performClick();
			if (paid) { // the user closes the dialog before the answer comes
				views(dialog.getDialog().getWindow().getDecorView(), v -> v.getId() == R.id.close).get(0).performClick();
			}
			// Paid, the wait ends when the list shows the subscribed header. Unpaid, it ends when
			// an Information activity has been started instead.
			assertTrue(AppHost.settleUntil(() -> paid ? !views(list, v -> v instanceof TextView
					&& ((TextView) v).getText().toString().equals(subscribed)).isEmpty() : started(list, Information.class) != null, 20000));
			// The dialog must still be showing only after the unpaid pass; the paid pass closed it
			// itself.
			assertEquals(!paid, dialog.getDialog() != null && dialog.getDialog().isShowing());
		}
		assertTrue(views(list, v -> v.getId() == R.id.buy_subscribe_btn).isEmpty());
	}

	/**
	 * The activation form is submitted three times. The blank city is caught before any request,
	 * the placeholder subscriber number is refused by the server, and a valid number is accepted.
	 * The form's result then makes the list reload as subscribed.
	 */
	@Test
	public void k16ExistingSubscriberActivation() throws Exception {
		IssuesActivity list = openList("mojca").get();
		views(list, v -> v.getId() == R.id.existing_subscription_btn).get(0).performClick();
		Intent intent = started(list, ExistingSubscribersActivation.class);
		ExistingSubscribersActivation form = Robolectric.buildActivity(ExistingSubscribersActivation.class, intent).setup().get();
		int[] fields = { R.id.activation_name_field, R.id.activation_address_field, R.id.activation_city_field,
				R.id.activation_email_field, R.id.activation_subscriber_number_txt };
		String[] values = { "Mojca Kovač", "Glavni trg 1", "Maribor", "mojca@example.com", "0000-NI-NAROCNIK" };
		// Index 2 is the city field; it gets a single space so that the form's own check rejects
		// it.
		for (int i = 0; i < fields.length; i++) {
			((TextView) form.findViewById(fields[i])).setText(i == 2 ? " " : values[i]);
		}
		form.findViewById(R.id.activation_activate_btn).performClick();
		// The rejected field takes focus and the progress indicator stays hidden, which shows no
		// request was sent.
		assertTrue(form.findViewById(R.id.activation_city_field).isFocused());
		assertEquals(View.GONE, form.findViewById(R.id.existing_access_verification_progress).getVisibility());
		((TextView) form.findViewById(R.id.activation_city_field)).setText(values[2]);
		form.findViewById(R.id.activation_activate_btn).performClick();
		TextView error = form.findViewById(R.id.existing_activation_error_message);
		assertTrue(AppHost.settleUntil(() -> error.isShown(), 20000)); // no print subscriber has that number
		((TextView) form.findViewById(R.id.activation_subscriber_number_txt)).setText("SN-104-2291");
		form.findViewById(R.id.activation_activate_btn).performClick();
		TextView message = form.findViewById(R.id.activation_main_message_text);
		assertTrue(AppHost.settleUntil(() -> message.isShown(), 20000));
		assertEquals("Naročniški dostop do Slovenske novice je aktiviran.", message.getText().toString());
		form.findViewById(R.id.activation_btn_back).performClick();
		// The list receives the form's result code directly, because the shadow does not send
		// results back by itself.
		shadowOf(list).receiveResult(intent, shadowOf(form).getResultCode(), null);
		String subscribed = app.getString(R.string.issues_grid_activity_loaded_issues_message).replace("{0}", "Slovenske novice");
		assertTrue(AppHost.settleUntil(() -> !views(list, v -> v instanceof TextView
				&& ((TextView) v).getText().toString().equals(subscribed)).isEmpty(), 20000));
	}

	/** The list survives a rotation with the subscription dialog open, and hears purchases only while it lives. */
	@Test
	public void listSurvivesRotationAndHearsPurchasesOnlyWhileAlive() throws Exception {
		// The subscription dialog is opened and the list then recreated as if rotated. A purchase
		// made while the list lives must reload it as subscribed. After the list is destroyed, an
		// unpaid purchase must start no Information activity from it.
		ActivityController<IssuesActivity> controller = openList("mojca");
		views(controller.get(), v -> v.getId() == R.id.buy_subscribe_btn).get(0).performClick();
		AppHost.settle(300);
		controller.recreate();
		IssuesActivity list = controller.get();
		String subscribed = app.getString(R.string.issues_grid_activity_loaded_issues_message).replace("{0}", "Slovenske novice");
		// The purchase goes through a separately built PurchaseDialog, not the list's own dialog,
		// so the list only learns of it by listening for purchase results.
		buyInPurchaseDialog("si.delo.slovenskenovice.monthly", true);
		assertTrue(AppHost.settleUntil(() -> !views(list, v -> v instanceof TextView
				&& ((TextView) v).getText().toString().equals(subscribed)).isEmpty(), 20000));
		controller.pause().stop().destroy();
		// This call only drains starts already recorded, so the assertion below sees nothing but
		// starts that follow the purchase made after destruction.
		started(list, Information.class);
		buyInPurchaseDialog("si.delo.slovenskenovice.monthly", false);
		// There is nothing to poll for when the expected outcome is that nothing happens, so the
		// test waits a fixed time instead.
		AppHost.settle(2000);
		assertEquals(null, started(list, Information.class));
	}

	/** Opens the dialog as the strip does for a subscription key and taps it; waits for the answer. */
	private void buyInPurchaseDialog(String productId, boolean paid) {
		// Builds the intent with one subscription key and issue id 1, clicks the first buy button
		// and returns without waiting; callers poll for the outcome.
		ProductKey key = new ProductKey();
		key.setProductIdentifier(productId);
		key.setProductDescription("Mesečna naročnina");
		ArrayList<ProductKey> keys = new ArrayList<>();
		keys.add(key);
		Intent intent = new Intent(app, PurchaseDialog.class).putParcelableArrayListExtra("subscriptionKeys", keys).putExtra("issueId", 1);
		PurchaseDialog dialog = Robolectric.buildActivity(PurchaseDialog.class, intent).setup().get();
		if (paid) {
			MarketBillingService.payNextPurchase();
		}
		views(dialog, v -> v.getId() == R.id.buy_product_button).get(0).performClick();
	}

	// ---- helpers

	/** Logs the user in, starts the kiosk and taps the Slovenske novice cover; waits for its issue list. */
	private ActivityController<IssuesActivity> openList(String user) throws Exception {
		// Logs in by storing a server session directly, not through the login screen.
		app.setLogedUserInfo(session(user));
		ZalneviaActivity kiosk = Robolectric.buildActivity(ZalneviaActivity.class).setup().get();
		// The cover must be exactly a ThumbGridItem, not a subclass, that contains the
		// publication's name. The same search is repeated below to click it once it exists.
		assertTrue(AppHost.settleUntil(() -> !views(kiosk, v -> v.getClass() == ThumbGridItem.class
				&& !views(v, t -> t instanceof TextView && ((TextView) t).getText().toString().equals("Slovenske novice")).isEmpty()).isEmpty(), 20000));
		views(kiosk, v -> v.getClass() == ThumbGridItem.class
				&& !views(v, t -> t instanceof TextView && ((TextView) t).getText().toString().equals("Slovenske novice")).isEmpty()).get(0).performClick();
		// The kiosk only records the start intent; the list is built from it, and the controller
		// is returned so callers can recreate or destroy the list.
		ActivityController<IssuesActivity> controller = Robolectric.buildActivity(IssuesActivity.class, started(kiosk, IssuesActivity.class)).setup();
		IssuesActivity list = controller.get();
		// More than one grid item and a visible subscribe button mean the list has loaded and the
		// user is not yet subscribed.
		assertTrue(AppHost.settleUntil(() -> views(list, v -> v instanceof IssuesGridItem).size() > 1
				&& !views(list, v -> v.getId() == R.id.buy_subscribe_btn && v.isShown()).isEmpty(), 20000));
		return controller;
	}

	/** The last started activity of that class, skipping the others. */
	private static Intent started(Activity a, Class<?> cls) {
		// Every pending start is drained, and the last one aimed at cls is kept. Other starts are
		// discarded too, so a later call only sees activities started after this one. Returns null
		// when none matched.
		Intent found = null;
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				found = i;
			}
		}
		return found;
	}

	private static List<View> views(Activity a, Predicate<View> p) {
		return views(a.getWindow().getDecorView(), p);
	}

	private static List<View> views(View root, Predicate<View> p) {
		List<View> out = new ArrayList<>();
		collect(root, p, out);
		return out;
	}

	/**
	 * The test accounts use the user name followed by "123" as password; both hashes that Login
	 * computes are sent with it.
	 */
	private UserLoginInfo session(String user) throws Exception {
		String pw = user + "123";
		return ZalneviaServer.getInstance(app).loginUser(user, Login.hashPassword(pw), Login.md5password(pw), 1);
	}

	/** The strip's item for yesterday's issue (not free, not bought by mojca), once it is there. */
	private DeloPagerIssue find(DeloIssuesActivity delo) {
		// BASIC_ISO_DATE gives the compact yyyyMMdd form, which is what the issue's date prints as
		// for this match to succeed.
		String day = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
		List<View> items = new ArrayList<>();
		collect(delo.getWindow().getDecorView(), v -> v instanceof DeloPagerIssue && ((DeloPagerIssue) v).getIssue() != null
				&& ((DeloPagerIssue) v).getIssue().getDate().toString().equals(day), items);
		// Returns null until the strip has an item for that date, so it can serve as a settleUntil
		// condition.
		return items.isEmpty() ? null : (DeloPagerIssue) items.get(0);
	}

	/** Centres yesterday's issue on the strip, taps its purchase icon and opens the dialog it starts. */
	private PurchaseDialog openPurchaseDialog(DeloIssuesActivity delo, DeloPagerIssue stale) {
		// With stale null any such item is accepted; otherwise the wait lasts until the strip has
		// replaced the stale instance.
		assertTrue(AppHost.settleUntil(() -> find(delo) != null && find(delo) != stale, 20000));
		DeloPagerIssue item = tapped = find(delo);
		// The tap centres the item; the settle then lets the strip finish scrolling before the
		// status is read.
		AppHost.tap(delo, item);
		AppHost.settle(1000);
		// Status 1 is the not-bought state, whose icon 1 starts the purchase dialog.
		assertEquals(1, status(item).getPurchaseStatus());
		AppHost.tap(delo, status(item).getIcon(1));
		// Only the next recorded start is taken, so the icon tap must be the first start still
		// pending.
		Intent intent = shadowOf(delo).getNextStartedActivity();
		assertEquals(PurchaseDialog.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PurchaseDialog.class, intent).setup().get();
	}

	private static DeloPurchaseStatus status(View item) {
		return (DeloPurchaseStatus) item.findViewById(R.id.delopager_item_purchasestatus);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first walk in pre-order: the root is tested first, then each child in index order.
	 * Matches are appended to out, so results keep layout order and get(0) is the first match from
	 * the top.
	 */
	private static void collect(View v, Predicate<View> p, List<View> out) {
		if (p.test(v)) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), p, out);
			}
		}
	}
}
