/*
 * Collects an e-mail address and sends the issue named by the launching intent's issue_id_extra as
 * a gift through the server, off the UI thread. The send button starts a SendGiftTask with the
 * issue id and the typed address. When the task ends, a toast shows the server's own error
 * message, a generic failure text or a success text, and the screen closes in every case.
 */
package com.zalnevia.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.rest.ZalneviaServer;

import java.util.regex.Pattern;

public class SendGift extends Activity {

	public static final String ISSUE_ID_EXTRA = "issue_id_extra";
	/**
	 * Accepts a dotted local part, dotted domain labels, and a last part of 1–3 digits, 2–3
	 * letters, or one of five longer names.
	 */
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("^[_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\."
					+ "(([0-9]{1,3})|([a-zA-Z]{2,3})|(aero|coop|info|museum|name))$");

	private Button mSendButton;
	private EditText mMailEditBox;
	private ZalneviaApplication mApp;
	private String mIssueId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIssueId = getIntent().getStringExtra(ISSUE_ID_EXTRA);
		setContentView(R.layout.send_gift);

		// Tablets follow the sensor, while other devices ignore rotation.
		if (((ZalneviaApplication) getApplication()).isTablet(getWindowManager()
				.getDefaultDisplay())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}

		mSendButton = (Button) findViewById(R.id.send_gift_button);
		mSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mMailEditBox is assigned further down, but the listener reads it only when
				// clicked, after onCreate has finished.
				String mail = mMailEditBox.getText().toString();
				SendGiftTask task = new SendGiftTask();
				task.execute(mIssueId, mail);
			}

		});
		mMailEditBox = (EditText) findViewById(R.id.mail_eb);
		mApp = (ZalneviaApplication) getApplication();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.onStartSession(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryHelper.onEndSession(this);
	}

	private class SendGiftTask extends
			AsyncTask<String, Void, Void> {

		/**
		 * Fetched when the task is created on the UI thread, so mApp must already be set, which
		 * onCreate does before any click.
		 */
		private final ZalneviaServer mServer = ZalneviaServer.getInstance(mApp);
		private ZalneviaServer.ZalneviaException mServerException;

		@Override
		protected Void doInBackground(String... params) {
			String issueId = params[0];
			String email = params[1];
			try {
				// The failure is stored rather than thrown so onPostExecute, on the UI thread, can
				// report it.
				mServer.sendGift(email, issueId);
			} catch (ZalneviaServer.ZalneviaException e) {
				this.mServerException = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (this.mServerException != null) {
				// Server errors carry a message that is shown as is; any other ZalneviaException
				// gets the generic gift_not_sent text.
				if (this.mServerException instanceof ZalneviaServer.ZalneviaServerException) {
					Toast.makeText(getApplicationContext(),
							mServerException.getErrorMessage(),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.gift_not_sent),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.gift_sent),
						Toast.LENGTH_SHORT).show();
			}
			// The screen closes after success and failure alike.
			finish();
		}

	}
}
