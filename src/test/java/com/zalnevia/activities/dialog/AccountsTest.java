/*
 * Tests sign-in, registration, account editing, lost password and sign-out in both launchers, plus
 * the rules for stale or invalid sessions, against the publisher server that setUp starts. call()
 * sends raw GET requests with the session header, so server-side state can be checked apart from
 * the app. start() writes the four stored-session preferences before setup, so a launcher restores
 * a session. next() builds whichever screen the previous one started. The static launcher
 * controller lets a test drive the lifecycle later. Results of child screens are handed back by
 * hand with receiveResult, and waits use AppHost.settleUntil with a 20000 limit.
 */
package com.zalnevia.activities.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnevia.AppHost;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.DeloIssuesActivity;
import com.zalnevia.activities.ZalneviaActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Accounts from both launchers (issue 6: D10-D12, K6-K9) and the session rules of data.md §1.2. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Sent as given as the password parameter of the login call in janezSession.
	 */
	static final String JANEZ_SHA = "5913026f59d0f900e4e1dc3816683a55b90300b86301c200b68b7cd735556878";

	ZalneviaApplication app;
	/**
	 * Controller of the last activity built by start();
	 * deloLoginChecksTheFormShowsServerErrorsStoresSessionAndReloads pauses and resumes it to
	 * force a reload.
	 */
	static ActivityController<?> launcher;

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		app = (ZalneviaApplication) RuntimeEnvironment.getApplication();
	}

	/** Calls the stand-in the way the app does (GET, session header) and returns its JSON answer. */
	public static JSONObject call(String pathAndQuery, String token) throws Exception {
		// The base URL comes from the zalnevia.server.url system property, and the path and query
		// are appended after a slash.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(
				System.getProperty("zalnevia.server.url") + "/" + pathAndQuery).openConnection();
		// The session header is sent only when a token is given, so a null token makes an
		// anonymous call.
		if (token != null) {
			c.setRequestProperty("ZALNEVIA_SSID", token);
		}
		// The whole body is read as UTF-8 and parsed as one JSON object; an HTTP error status
		// makes getInputStream throw instead.
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public static String janezSession() throws Exception {
		// Logs in with loginType 0 and returns the sessionToken field of the answer.
		return call("login/?username=janez&password=" + JANEZ_SHA + "&loginType=0", null).getString("sessionToken");
	}

	/** Starts a launcher with a session stored in its preferences, as an earlier run left it. */
	static <T extends Activity> T start(Class<T> cls, String token) {
		return start(cls, token, "janez", "Janez Novak");
	}

	public static <T extends Activity> T start(Class<T> cls, String token, String user, String name) {
		ActivityController<T> c = Robolectric.buildActivity(cls);
		if (token != null) {
			// The activity instance exists before setup, and getPreferences on it opens the file
			// that activity reads at start-up. commit() stores the values synchronously before
			// onCreate runs.
			c.get().getPreferences(0).edit().putString("ss_name_token", name).putString("ss_username_token", user)
					.putString("ss_email_token", user + "@example.com").putString("ss_session_token", token).commit();
		}
		launcher = c.setup();
		return c.get();
	}

	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		// The wait's outcome is ignored; if nothing was started, the assertNotNull below fails
		// with the class name.
		AppHost.settleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 20000);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(cls.getSimpleName() + " not started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The started screen is built from the recorded intent, so it receives the same extras.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		AppHost.settle(100);
	}

	public static boolean finishes(Activity a) {
		return AppHost.settleUntil(a::isFinishing, 20000);
	}

	DeloIssuesActivity startDelo(String token) {
		DeloIssuesActivity delo = start(DeloIssuesActivity.class, token);
		// The launcher counts as started once its splash screen is GONE.
		assertTrue(AppHost.settleUntil(() -> delo.findViewById(R.id.delo_issues_splash_screen).getVisibility() == View.GONE, 20000));
		return delo;
	}

	static void clickDeloAccountButton(DeloIssuesActivity delo) {
		// The first child of the header buttons is the account button; performClick returns true
		// only when a click listener ran.
		assertTrue(((ViewGroup) delo.findViewById(R.id.header_buttons_layout)).getChildAt(0).performClick());
	}

	static ZalneviaActivity startKiosk(String token) {
		return startKiosk(token, "janez", "Janez Novak");
	}

	public static ZalneviaActivity startKiosk(String token, String user, String name) {
		ZalneviaActivity kiosk = start(ZalneviaActivity.class, token, user, name);
		// Waits for the kiosk's content, then settles a little longer so the menu has shown the
		// user.
		assertTrue(AppHost.settleUntil(() -> kiosk.getContent() != null, 20000));
		AppHost.settle(300);
		return kiosk;
	}

	static String menuUser(ZalneviaActivity kiosk) {
		return text(kiosk, R.id.menu_user_username_text);
	}

	static boolean storedSession(Activity launcher) {
		// Only checks that the session key is present, not its value.
		return launcher.getPreferences(0).contains("ss_session_token");
	}

	// ---- single-publication app

	@Test
	public void deloLoginChecksTheFormShowsServerErrorsStoresSessionAndReloads() {
		DeloIssuesActivity delo = startDelo(null);
		// Taken before signing in, so the end of the test can prove a reload happened afterwards.
		long loaded = app.getIssuesLastLoadedTimestamp();
		clickDeloAccountButton(delo);
		DeloLogin login = next(delo, DeloLogin.class);

		click(login, R.id.LoginButton);
		// An empty form is rejected on the device with the username error, before any request.
		assertEquals(login.getString(R.string.init_username_error_text), text(login, R.id.ErrorTextView));

		click(login, R.id.lost_password_button);
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The lost-password button opens a browser VIEW intent on the configured reset address
		// rather than an app screen.
		assertEquals("http://accounts.publisher.example/reset", browser.getDataString());

		type(login, R.id.UserName, "janez");
		type(login, R.id.Password, "napacno");
		click(login, R.id.LoginButton);
		// A wrong password shows the server's error message word for word.
		assertTrue(AppHost.settleUntil(() -> text(login, R.id.ErrorTextView).equals("Napačno uporabniško ime ali geslo."), 20000));

		type(login, R.id.Password, "janez123");
		click(login, R.id.LoginButton);
		assertTrue(finishes(login));
		AppHost.settle(200);
		assertEquals("janez", app.getLoggedInUserInfo().getUsername());
		assertTrue(storedSession(delo));

		// Pausing and resuming the launcher after sign-in must reload the issues, which moves the
		// last-loaded timestamp forward.
		launcher.pause().resume();
		assertTrue(AppHost.settleUntil(() -> app.getIssuesLastLoadedTimestamp() > loaded, 20000));
	}

	@Test
	public void deloRegistrationShowsFieldErrorsAndLogsTheNewUserIn() throws Exception {
		DeloIssuesActivity delo = startDelo(null);
		clickDeloAccountButton(delo);
		DeloLogin login = next(delo, DeloLogin.class);
		click(login, R.id.registration_button);
		DeloAccount account = next(login, DeloAccount.class);

		type(account, R.id.delo_edittext_email, "ana.kos");
		click(account, R.id.saveButton);
		// An address without a domain is rejected on the device with the invalid-email text.
		assertEquals(account.getString(R.string.deloRegError_invalid_email), text(account, R.id.error_text));

		type(account, R.id.delo_edittext_email, "ana.kos@example.com");
		type(account, R.id.delo_edittext_password, "ana12345");
		type(account, R.id.delo_edittext_confirm_password, "ana12345");
		type(account, R.id.delo_edittext_name, "Ana Kos");
		click(account, R.id.delo_edittext_birth_date);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 4 is May; the server then stores the date as
		// 19900512.
		picker.updateDate(1990, 4, 12);
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		click(account, R.id.delo_radiobutton_female);
		type(account, R.id.delo_edittext_zip, "4000");
		type(account, R.id.delo_edittext_city, "Kranj");
		click(account, R.id.saveButton);
		assertTrue(finishes(account));
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		// The registration result is handed to the sign-in screen, which must finish as a result.
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		AppHost.settle(200);
		assertEquals("ana.kos@example.com", app.getLoggedInUserInfo().getEmail());
		// The server holds the birth date as year, month and day digits with no separators.
		assertEquals("19900512", call("getUserData/", app.getLoggedInUserInfo().getSessionToken()).getString("date_of_birth"));
		assertTrue(storedSession(delo));
	}

	@Test
	public void deloAccountRestoresTheSessionFillsTheFormSavesAndLogsOut() throws Exception {
		String token = janezSession();
		DeloIssuesActivity delo = startDelo(token);
		clickDeloAccountButton(delo);
		DeloAccount account = next(delo, DeloAccount.class);
		assertTrue(AppHost.settleUntil(() -> text(account, R.id.delo_edittext_name).equals("Janez Novak"), 20000));
		assertEquals("1000", text(account, R.id.delo_edittext_zip));
		// The form shows the stored birth date as day.month.year.
		assertEquals("12.04.1980", text(account, R.id.delo_edittext_birth_date));

		type(account, R.id.delo_edittext_city, "Celje");
		click(account, R.id.saveButton);
		assertTrue(finishes(account));
		// The city typed on the form is stored by the server as post_name.
		assertEquals("Celje", call("getUserData/?username=janez&loginType=1", token).getString("post_name"));

		long loaded = app.getIssuesLastLoadedTimestamp();
		clickDeloAccountButton(delo);
		DeloAccount again = next(delo, DeloAccount.class);
		assertTrue(AppHost.settleUntil(() -> text(again, R.id.delo_edittext_city).equals("Celje"), 20000));
		click(again, R.id.delo_logout_button);
		assertTrue(finishes(again));
		AppHost.settle(200);
		assertNull(app.getLoggedInUserInfo());
		assertFalse(storedSession(delo));
		assertTrue(AppHost.settleUntil(() -> app.getIssuesLastLoadedTimestamp() > loaded, 20000));
		// After sign-out the old token is rejected with error code 3.
		assertEquals(3, call("getUserData/?username=janez", token).getJSONObject("error").getInt("code"));

		// a registration after the sign-out asks for its own birth date
		clickDeloAccountButton(delo);
		DeloLogin login = next(delo, DeloLogin.class);
		click(login, R.id.registration_button);
		DeloAccount reg = next(login, DeloAccount.class);
		type(reg, R.id.delo_edittext_email, "ana.kos@example.com");
		type(reg, R.id.delo_edittext_password, "ana12345");
		type(reg, R.id.delo_edittext_confirm_password, "ana12345");
		type(reg, R.id.delo_edittext_name, "Ana Kos");
		click(reg, R.id.saveButton);
		// This form was never given a date through the picker, so saving fails with the missing
		// birth date error.
		assertEquals(reg.getString(R.string.deloRegError_no_birth_date), text(reg, R.id.error_text));
	}

	// ---- kiosk

	@Test
	public void kioskLoginShowsTheUserInTheMenu() {
		ZalneviaActivity kiosk = startKiosk(null);
		assertEquals(kiosk.getString(R.string.menu_please_log_in), menuUser(kiosk));
		click(kiosk, R.id.menu_user_button);
		Login login = next(kiosk, Login.class);
		click(login, R.id.LoginButton);
		// An empty kiosk sign-in form shows the username error in ErrorMessage, not in the
		// single-publication app's ErrorTextView.
		assertEquals(login.getString(R.string.login_username_error), text(login, R.id.ErrorMessage));
		type(login, R.id.UserName, "janez");
		type(login, R.id.Password, "napacno");
		click(login, R.id.LoginButton);
		assertTrue(AppHost.settleUntil(() -> text(login, R.id.ErrorMessage).equals("Napačno uporabniško ime ali geslo."), 20000));

		type(login, R.id.Password, "janez123");
		click(login, R.id.LoginButton);
		assertTrue(finishes(login));
		// After sign-in the menu text starts with the username.
		assertTrue(AppHost.settleUntil(() -> menuUser(kiosk).startsWith("janez"), 20000));
		assertTrue(storedSession(kiosk));
	}

	@Test
	public void kioskRegistrationChecksFieldsAndLogsTheNewUserIn() {
		ZalneviaActivity kiosk = startKiosk(null);
		click(kiosk, R.id.menu_user_button);
		Login login = next(kiosk, Login.class);
		click(login, R.id.RegistrationButton);
		Registration reg = next(login, Registration.class);
		type(reg, R.id.name, "Ana Kos");
		type(reg, R.id.email, "ana.kos@");
		click(reg, R.id.register);
		assertEquals(reg.getString(R.string.invalid_email_error), text(reg, R.id.error));

		// a hyphen and a long top-level domain are taken
		type(reg, R.id.email, "ana-kos@example.online");
		type(reg, R.id.password, "ana12345");
		type(reg, R.id.password_confirm, "ana12345");
		click(reg, R.id.register);
		assertTrue(finishes(reg));
		// The registration screen's code and data are passed on to the sign-in screen, which
		// finishes, and the kiosk menu then shows the new user's email.
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, shadowOf(reg).getResultCode(),
				shadowOf(reg).getResultIntent());
		assertTrue(login.isFinishing());
		assertTrue(AppHost.settleUntil(() -> menuUser(kiosk).startsWith("ana-kos@example.online"), 20000));
		assertEquals("Ana Kos", app.getLoggedInUserInfo().getName());
	}

	@Test
	public void kioskLostPasswordShowsTheServersMessage() {
		ZalneviaActivity kiosk = startKiosk(null);
		click(kiosk, R.id.menu_user_button);
		Login login = next(kiosk, Login.class);
		click(login, R.id.PasswordButton);
		LostPassword lost = next(login, LostPassword.class);
		click(lost, R.id.send);
		assertEquals(lost.getString(R.string.missing_input_error), text(lost, R.id.error));
		type(lost, R.id.input, "janez");
		click(lost, R.id.send);
		assertTrue(finishes(lost));
		// The toast repeats the server's message about where the reset instructions went.
		assertEquals("Navodila za novo geslo smo poslali na janez@example.com.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void kioskLogoutFromARestoredSessionAsksToLogIn() throws Exception {
		String token = janezSession();
		ZalneviaActivity kiosk = startKiosk(token);
		assertTrue(menuUser(kiosk).startsWith("janez"));
		click(kiosk, R.id.menu_user_button);
		Logout logout = next(kiosk, Logout.class);
		// The confirm text shows the username followed by the display name in parentheses.
		assertTrue(text(logout, R.id.logout_text_view).contains("janez (Janez Novak)"));
		click(logout, R.id.logout);
		assertTrue(finishes(logout));
		// After sign-out the menu asks to sign in again, and both the in-memory user and the
		// stored session are gone.
		assertTrue(AppHost.settleUntil(() -> menuUser(kiosk).equals(kiosk.getString(R.string.menu_please_log_in)), 20000));
		assertNull(app.getLoggedInUserInfo());
		assertFalse(storedSession(kiosk));
	}

	// ---- session rules (data.md §1.2)

	@Test
	public void anAnswerWithoutUserLogsOut() throws Exception {
		String token = janezSession();
		// The token is ended on the server before the kiosk restores it, so the kiosk's first
		// answers carry no user and the stored session must be dropped.
		call("logout/", token);
		ZalneviaActivity kiosk = startKiosk(token);
		assertTrue(AppHost.settleUntil(() -> !storedSession(kiosk), 20000));
		assertNull(app.getLoggedInUserInfo());
		assertEquals(kiosk.getString(R.string.menu_please_log_in), menuUser(kiosk));
	}

	@Test
	public void errorThreeLogsOutAndRetriesOnceAnonymously() {
		// An unknown token draws error 3. The kiosk signs out without a toast and loads the
		// catalogue anonymously, so categories are not empty.
		ZalneviaActivity kiosk = startKiosk("neznana-seja");
		assertNull(ShadowToast.getLatestToast());
		assertFalse(kiosk.getContent().categories.isEmpty());
		assertNull(app.getLoggedInUserInfo());
		assertFalse(storedSession(kiosk));
		assertEquals(kiosk.getString(R.string.menu_please_log_in), menuUser(kiosk));
	}
}
