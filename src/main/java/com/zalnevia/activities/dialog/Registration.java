/*
 * Collects a name, an email and a password typed twice, checks them locally, and registers the
 * user on the server in a background task. The new login details are returned to the caller.
 * validateAndRegister stops at the first failed check and shows one message through showError.
 * Once all checks pass, it starts a RegistrationTask with the value from Login.hashPassword rather
 * than the typed password. The task shows progress from its constructor and keeps either the
 * UserLoginInfo or the caught exception. onPostExecute then either shows the error or sets
 * RESULT_OK with four extras and finishes.
 */
package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.rest.ZalneviaServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Registration extends Activity {

	private static final String   EMAIL_EXP = "^[\\w\\-]([\\.\\w\\-]*[\\w\\-])?@([\\w\\-]+\\.)+[A-Z]{2,}$";
	EditText mName;
	EditText mEmail;
	EditText mPassword;
	EditText mPasswordConfirmation;
	TextView mErrorTextView;
	TextView mRegisterButton;
	RelativeLayout mProgressView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_dialog);
		
		// Disable autorotate on phones
        if (((ZalneviaApplication)getApplication()).isTablet(getWindowManager().getDefaultDisplay()))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		mErrorTextView = (TextView)findViewById(R.id.error);
		mName = (EditText)findViewById(R.id.name);
		mEmail = (EditText)findViewById(R.id.email);
		mPassword = (EditText)findViewById(R.id.password);
		mPasswordConfirmation = (EditText)findViewById(R.id.password_confirm);
		mRegisterButton = (TextView)findViewById(R.id.register);
		mRegisterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndRegister();
			}
		});
		mProgressView = (RelativeLayout)findViewById(R.id.layout_progress);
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

	private void validateAndRegister() {

		String name = mName.getText().toString();
		// The check trims first, so a name made only of spaces is rejected, but the untrimmed name
		// is what gets sent.
		if (name.trim().length() == 0) {
			showError(getResources().getString(R.string.name_missing_error));
			return;
		}
		
		String email = mEmail.getText().toString();
		if (email.trim().length() ==0) {
			showError(getResources().getString(R.string.email_missing_error));
			return;
		}
		else if (isValidEmailAddress(email) == false) {
			showError(getResources().getString(R.string.invalid_email_error));
			return;
		}
			
		String password = mPassword.getText().toString();
		String passwordConfirmation = mPasswordConfirmation.getText().toString();
		// Both fields blank is reported as a missing password. If only one is blank, the equality
		// check below reports a mismatch instead. Equality compares the untrimmed texts, so a
		// trailing space in one field counts as a difference.
		if (password.trim().length() == 0 && passwordConfirmation.trim().length() == 0) {
			showError(getResources().getString(R.string.password_missing_error));
			return;
		}
		else if (password.equals(passwordConfirmation) == false) {
			showError(getResources().getString(R.string.password_not_match_error));
			return;
		}
		
		// Clears any error left from an earlier failed attempt before the request starts.
		mErrorTextView.setVisibility(View.GONE);
		
		RegistrationTask task = new RegistrationTask(name, email, Login.hashPassword(password));
		task.execute();
	}
	
    private boolean isValidEmailAddress(String emailAddress){
            // CASE_INSENSITIVE lets lowercase top-level parts satisfy [A-Z]. matches() requires
            // the whole address to fit the pattern, not just a part of it.
            Pattern pattern = Pattern.compile(EMAIL_EXP,Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(emailAddress);
            return matcher.matches();
    }
    
    private void showError(String msg) {
    	if (msg == null || msg.length() == 0 )
    		return;
    	
    	mErrorTextView.setText(msg);
    	mErrorTextView.setVisibility(View.VISIBLE);
    }

	/**
	 * 
	 * AsyncTask to complete request to register
	 *
	 */
	class RegistrationTask extends AsyncTask<Void, Void, Void> {
	
		String name;
		String email;
		String passwordHash;
		
	        UserLoginInfo mUserLoginInfo = null;
	    	ZalneviaServer.ZalneviaException mServerException = null;
	    	ZalneviaApplication mApp = null;
	    	ZalneviaServer mServer;
		
		public RegistrationTask(String name, String email, String passwordHash) {
			this.name = name;
			this.email = email;
			this.passwordHash = passwordHash;
			mApp = (ZalneviaApplication)getApplicationContext();
			mServer = ZalneviaServer.getInstance(mApp);
			mProgressView.setVisibility(View.VISIBLE);
		}
			
		@Override
		protected Void doInBackground(Void... params) {
			try {
				mUserLoginInfo = mServer.registerUser(name, email, passwordHash);
			} catch (ZalneviaServer.ZalneviaException e) {
				mServerException = e;
			}
			return null;
		}
		
	    	@Override
	        protected void onPostExecute(Void result) {
	    		
	    		if (mServerException != null) {
	    			String errorText;
	    			if (mServerException instanceof ZalneviaServer.ZalneviaServerException)
	    				errorText = mServerException.getErrorMessage();
	    			else
	    				errorText = getResources().getString(R.string.communication_error_message);
	    			showError(errorText);
	    			mProgressView.setVisibility(View.GONE);
	    		}
	        	else {
	                //Send result
	    			Intent intent = new Intent();
	    			// The caller receives the name, username, email and session token under these
	    			// keys along with RESULT_OK. On failure no result is set and the dialog stays
	    			// open.
	    			intent.putExtra("ss_name_token", mUserLoginInfo.getName());
	    			intent.putExtra("ss_username_token", mUserLoginInfo.getUsername());
	    			intent.putExtra("ss_email_token", mUserLoginInfo.getEmail());
	    			intent.putExtra("ss_session_token", mUserLoginInfo.getSessionToken());
	    			setResult(RESULT_OK, intent);
	    			finish();
	    		}
	    	}
	    }
}
