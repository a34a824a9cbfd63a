/*
 * Lets the user request a password reset for the text typed in one field, sent to the server's
 * resetPassword on a background thread. A click on send runs validateAndSend, which rejects empty
 * input through showError and otherwise starts a PasswordRequestTask. The task's constructor shows
 * the progress view, and doInBackground keeps either the server's reply or the caught exception.
 * onPostExecute then either shows the error and hides progress, or toasts the reply and closes the
 * activity.
 */
package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.rest.ZalneviaServer;

public class LostPassword extends Activity {

	EditText mInput;
	TextView mSendButton;
	TextView mErrorText;
	RelativeLayout mProgressView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_lost_password);
		
		// Disable autorotate on phones
        if (((ZalneviaApplication)getApplication()).isTablet(getWindowManager().getDefaultDisplay()))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			
		mInput = (EditText)findViewById(R.id.input);
		mSendButton = (TextView)findViewById(R.id.send);
        mErrorText = (TextView)findViewById(R.id.error);
        mProgressView = (RelativeLayout)findViewById(R.id.layout_progress);
	
		mSendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				validateAndSend();
			}
		});
	}
	
	private void validateAndSend() {

		String input = mInput.getText().toString();
		
		// Only a zero-length entry is rejected here; whitespace-only input passes and is sent as
		// typed.
		if (input.length() == 0) {
			showError(getResources().getString(R.string.missing_input_error));
			return;
		}
		
		PasswordRequestTask task = new PasswordRequestTask(input);
		task.execute();
	}
	
	private void showError(String msg) {
    	// Null or empty text is ignored, so any error already on screen stays visible.
    	if (msg == null || msg.length() == 0)
    		return;
    	
    	mErrorText.setText(msg);
    	mErrorText.setVisibility(View.VISIBLE);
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
    
    /**
     * 
     * AsyncTask to sent request for password
     *
     */
    private class PasswordRequestTask extends AsyncTask<Void, Void, Void> {

        /**
         * Text returned by resetPassword, shown as the toast on success; it stays null if the call
         * threw.
         */
        String mMessage = null;
        ZalneviaApplication mApp = null;
    	ZalneviaServer.ZalneviaException mServerException = null;
    	String input;
    	ZalneviaServer mServer;

    	
    	/**
    	 * Created from the click handler, so this runs on the UI thread and can show the progress
    	 * view before the request starts.
    	 */
    	public PasswordRequestTask(String input) {
    		this.input = input;
    		mApp = (ZalneviaApplication)getApplicationContext();
    		mServer = ZalneviaServer.getInstance(mApp);
    		mProgressView.setVisibility(View.VISIBLE);
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			try {
				mMessage = mServer.resetPassword(input);
			} catch (ZalneviaServer.ZalneviaException e) {
				mServerException = e;
			}
			return null;
		}
		
    	@Override
        protected void onPostExecute(Void result) {
            
	        if (mServerException!= null) {
	        	String errorText;
	        	// A ZalneviaServerException carries the server's own message; any other
	        	// ZalneviaException gets the generic communication error string.
	        	if (mServerException instanceof ZalneviaServer.ZalneviaServerException)
	        		errorText = mServerException.getErrorMessage();
	        	else
	        		errorText = getResources().getString(R.string.communication_error_message);
	        	
	        	showError(errorText);
	        	mProgressView.setVisibility(View.GONE);
	        }
	        else {
	        	// On success the reply is toasted with the activity as context and the dialog
	        	// closes. On failure, above, it stays open for another try.
	        	mProgressView.setVisibility(View.GONE);
	            Toast.makeText(LostPassword.this, mMessage, Toast.LENGTH_SHORT).show();
	            finish();
	        }
    	}
    }
}
