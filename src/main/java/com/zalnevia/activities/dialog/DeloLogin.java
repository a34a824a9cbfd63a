/*
 * Presents a username and password sign-in screen and signs the user in against the server in the
 * background; the "isMobile" intent extra changes its theme and header. Clicking the login button,
 * or pressing Enter or Done in the password field, runs signIn. signIn checks the trimmed fields
 * through validateForm and, when both are filled, shows the progress overlay and starts a
 * LoginTask. The task hashes the password with both Login.hashPassword and Login.md5password and
 * sends both to ZalneviaServer.loginUser with LOGIN_TYPE_DELO. Back on the UI thread it either
 * restores the form with an error text or records the login in the application and finishes. The
 * registration button opens DeloAccount for a result, and a successful result also finishes this
 * screen.
 */
package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.helpers.Misc;
import com.zalnevia.layouts.DeloMobileHeader;
import com.zalnevia.rest.ZalneviaServer;
import com.zalnevia.views.SplashScreen;

import java.util.HashMap;
import java.util.Map;

public class DeloLogin extends Activity {
	/**
	 * Shows either the usage hint in the kite color or an error in red; hideErrorMessage and
	 * showErrorMessage switch between the two states.
	 */
	TextView mErrorTextView;

	/**
	 * Brought in front of mMainContainer while a LoginTask runs; showProgressOverlay(false) hides
	 * it and puts the container back on top.
	 */
	SplashScreen mProgressOverlay;
	ScrollView mMainContainer;

	EditText mUserName, mPassword;
	ZalneviaApplication mApp = null;

	/**
	 * Request code that onActivityResult checks to recognise the result of the DeloAccount
	 * registration screen.
	 */
	protected static final int REQUEST_CODE_REGISTER = 200001;

	/**
	 * Read once from the "isMobile" extra in onCreate; it selects the title-less theme and the
	 * header title, and is forwarded to DeloAccount so registration opens in the same mode.
	 */
	boolean mIsMobile = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mIsMobile = intent.getBooleanExtra("isMobile", false);

		// setTheme runs before setContentView so the theme applies to the inflated layout; any
		// Exception or Error it throws is swallowed and the screen opens with the default theme.
		if (mIsMobile) {
			try {
				// the mobile version hides the window title bar
				setTheme(android.R.style.Theme_Black_NoTitleBar);
			} catch (Exception ex) {
				// ignore
			} catch (Error ex) {
				// ignore
			}
		}

		setContentView(R.layout.delo_login);

		if (mIsMobile) {
			// this view element may be missing from the layout
			DeloMobileHeader mdh = (DeloMobileHeader) findViewById(R.id.mobileHeader);
			if (mdh != null) {
				mdh.setTitle(getResources().getString(R.string.delo_login_title));
			}
		}

		mApp = (ZalneviaApplication) getApplication();
		mMainContainer = (ScrollView) findViewById(R.id.main_container);
		mProgressOverlay = (SplashScreen) findViewById(R.id.progressOverlay);
		// Called once on the overlay right after lookup, before any sign-in can make it visible.
		Misc.initRelativeSplashScreen(mProgressOverlay);
		mErrorTextView = (TextView) findViewById(R.id.ErrorTextView);
		mUserName = (EditText) findViewById(R.id.UserName);
		mPassword = (EditText) findViewById(R.id.Password);
		TextView lostPasswordBtn = (TextView) findViewById(R.id.lost_password_button);
		TextView registerButton  = (TextView) findViewById(R.id.registration_button);
        TextView loginButton     = (TextView) findViewById(R.id.LoginButton);

        lostPasswordBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://accounts.publisher.example/reset"));
				startActivity(browserIntent);
			}
		});

		// When the layout lacks delo_back, findViewById returns null and setOnClickListener throws
		// a NullPointerException; the empty catch absorbs it and the screen runs without a cancel
		// button.
		try {
			// May not exist in every layout
			TextView cancelButton = (TextView) findViewById(R.id.delo_back);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Cancelled
					finish();
				}
			});
		} catch (Exception x) { }

		registerButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Open a window to enable registration
				Intent intent = new Intent(mApp, DeloAccount.class);
				if (mIsMobile)
					intent.putExtra("isMobile", true);
				startActivityForResult(intent, REQUEST_CODE_REGISTER);
                
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	            // Go and sign in
					signIn();
			}
		});
		
		// Enter in the username field only moves focus to the password field; returning false
		// keeps the default editor handling as well.
		mUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if ((event != null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) 
						{
							mPassword.requestFocus();
						}
					    return false;
					}
				});
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// A hardware Enter key or the soft keyboard's Done action triggers signIn;
						// for soft-keyboard actions event is null, hence the null check before
						// reading the key code.
						if ((event != null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER)
								|| (actionId == EditorInfo.IME_ACTION_DONE)) 
						{
							signIn();
						}
					    return false;
					}
				});
	}
	
    /* 
     * Finishes the login screen when the account activity reports success.
     */
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
		// Any other outcome, including a cancelled registration, leaves the login screen open.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_REGISTER) {
			// Login from account was successful
			finish();
		}
	 }

	/**
	 * This function validates the entered username and password.
	 *
	 * @param values Map that receives the trimmed "username" and "password" values.
	 * @return boolean If both fields are filled return true, otherwise point
	 *                 the user to the empty entry and show error message.
	 */
	protected boolean validateForm(Map<String,String> values) {
		boolean valid = false;
		Resources r = getResources();

		// The username is checked first, so when both fields are empty only the username error
		// shows and focus lands there. values is written only when both trimmed fields are
		// non-empty; for example "  u1 " and "pw" are stored as "u1" and "pw".
		String username = mUserName.getText().toString().trim();
		if (username.length() == 0) {
			showErrorMessage(r.getString(R.string.init_username_error_text));
			mUserName.requestFocus();
		} else {
			String lozinka = mPassword.getText().toString().trim();
			if (lozinka.length() == 0) {
				showErrorMessage(r.getString(R.string.init_password_error_text));
				mPassword.requestFocus();
			} else {
				values.put("username", username);
				values.put("password", lozinka);
				valid = true;
			}
		}

		return valid;
	}

	/**
	 * Do the sign in
	 */
	protected void signIn() {
		// First validate all the entered fields
		HashMap<String,String> values = new HashMap<String, String>();
		// Resets the text view to the usage hint before validation, so a stale error disappears as
		// soon as the new input passes.
		hideErrorMessage();

		if (validateForm(values)) {
			// if successfully validated
			showProgressOverlay(true);

			// The trimmed values come from validateForm, so the password reaching the task is
			// never empty and the constructor's empty-password check does not throw on this path.
			LoginTask loginTask = new LoginTask(values.get("username"), values.get("password"));
			loginTask.execute();
		}
	}

	/**
	 * Show an error message
	 * @param errorMessage
	 */
	protected void showErrorMessage(String errorMessage) {
		// A null or empty message falls back to the usage hint instead of showing an empty red
		// line.
		if(TextUtils.isEmpty(errorMessage)) {
			hideErrorMessage();
		} else {
			mErrorTextView.setTextColor(getResources().getColor(R.color.red));
			mErrorTextView.setText(errorMessage);
		}
	}

	protected void hideErrorMessage() {
		Resources r = getResources();
		mErrorTextView.setTextColor(r.getColor(R.color.kite));
		mErrorTextView.setText(r.getText(R.string.init_usage_message));
	}

    /**
     * bringToFront reorders the overlay and the container within their parent, so whichever is
     * visible draws on top.
     */
    public void showProgressOverlay(boolean show) {
    	if (show) {
	        mProgressOverlay.bringToFront();
	        mProgressOverlay.setVisibility(View.VISIBLE);
    	} else {
    		mProgressOverlay.setVisibility(View.GONE);
	        mMainContainer.bringToFront();
    	}

    }    
    
	/**
	 * Runs one sign-in attempt. doInBackground does the hashing and the network call off the UI
	 * thread and stores either the login info or the exception, and onPostExecute reads those
	 * fields on the UI thread. signIn creates a new task for each attempt.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Void> {
		UserLoginInfo mUserLoginInfo = null;
		ZalneviaServer.ZalneviaException mServerException = null;
		String mUsername;
		String mPlainTextPassword;
		ZalneviaServer mServer;

		public LoginTask(String username, String plainTextPassword) {
            // Rejects a null or empty password at construction, before any background work starts.
            if(TextUtils.isEmpty(plainTextPassword)) {
                throw new RuntimeException("Empty password");
            }
            mUsername = username;
			mPlainTextPassword = plainTextPassword;
			mServer = ZalneviaServer.getInstance(mApp);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
                final String sha256pwd = Login.hashPassword(mPlainTextPassword);
                final String md5pwd    = Login.md5password(mPlainTextPassword);
                // A null digest means that hash could not be built; the failure is recorded as a
                // ServiceException and the server is not contacted.
                if(sha256pwd == null || md5pwd == null) {
                    mServerException = new ZalneviaServer.ServiceException(
                            ZalneviaServer.ServiceException.ERROR_CODE_UNSUPPORTED_PASSWORD_ENCRYPTION,
                            getResources().getString(R.string.login_hash_password_error)
                    );
                } else {
                    mUserLoginInfo = mServer.loginUser(
                            mUsername,
                            sha256pwd,
                            md5pwd,
                            ZalneviaServer.LOGIN_TYPE_DELO
                    );
                }
			} catch (ZalneviaServer.ZalneviaException e) {
				mServerException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// mServerException alone decides the outcome; the overlay is hidden only on failure,
			// because on success the activity finishes.
			if (mServerException != null) {
				String loginError;
				showProgressOverlay(false);

				// A ZalneviaServerException's own message is shown as is; any other
				// ZalneviaException shows the generic login error text.
				if (mServerException instanceof ZalneviaServer.ZalneviaServerException) {
					loginError = mServerException.getErrorMessage();
				} else {
					loginError = getResources().getString(R.string.login_generic_error);
				}
				showErrorMessage(loginError);

			} else {
				// Passes false as the second argument, unlike Login, which passes true, and raises
				// mReloadIssues on the application before this screen finishes.
				mApp.userLogedIn(mUserLoginInfo, false);
				mApp.mReloadIssues = true;

				// Login was successful and we can finish the login
				finish();
			}
		}

	}
}
