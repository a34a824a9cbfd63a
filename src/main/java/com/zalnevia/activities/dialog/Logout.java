/*
 * Shows a logout confirmation dialog. When the user confirms, it calls the server's logoutUser on
 * a background thread. It then either closes with the application marked as logged out or stays
 * open showing an error. onCreate fills the prompt and wires the two buttons. A click on logout
 * builds a LogoutTask, whose constructor shows the progress layout on the UI thread before
 * doInBackground runs. The task stores any ZalneviaException in a field so that onPostExecute,
 * back on the UI thread, can choose between the error view and finishing.
 */
package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.rest.ZalneviaServer;

public class Logout extends Activity {

	/**
	 * Intent extra key for the user name that replaces the "{0}" placeholder in the prompt text.
	 */
	public static final String USER_KEY = "logedin_user";
	
	private LinearLayout mProgressLayout;
	private TextView mErrorTextView;
	ZalneviaApplication mApp;
	
	 @Override
    protected void onCreate(final Bundle savedInstanceState) {
		 
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dialog_logout);
        
        // Disable autorotate on phones
        if (((ZalneviaApplication)getApplication()).isTablet(getWindowManager().getDefaultDisplay()))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        
        mApp = (ZalneviaApplication)getApplicationContext();
        mProgressLayout = (LinearLayout)findViewById(R.id.layout_progress);
        mErrorTextView = (TextView)findViewById(R.id.text_view_error);
        
        // Without this extra the prompt text is left as inflated from the layout.
        String user = getIntent().getStringExtra(USER_KEY);
        if (user != null)
        {
        	TextView msgTextView = (TextView)findViewById(R.id.logout_text_view);
			String msg = msgTextView.getText().toString();
			// The layout text acts as a template: for user "guest", "Log out {0}?" becomes "Log
			// out guest?". It is then parsed as HTML, so any markup in it renders.
			msg = msg.replace("{0}", user);
			msgTextView.setText(Html.fromHtml(msg));
        }
        
        TextView logoutButton = (TextView)findViewById(R.id.logout);
        logoutButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//User clicked logout button so log the user out on the server.
				LogoutTask logoutTask = new LogoutTask();
				logoutTask.execute();
			}
		});
        
        TextView cancleButton = (TextView)findViewById(R.id.cancel);
        cancleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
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
	
	class LogoutTask  extends AsyncTask<Void, Void, Void> {
		
		ZalneviaServer.ZalneviaException mServerException = null;
		ZalneviaServer mServer = null;
		
		/**
		 * The task is built inside the click handler, so this constructor runs on the UI thread
		 * and may touch views directly.
		 */
		public LogoutTask() {
			mServer = ZalneviaServer.getInstance(mApp);
			mProgressLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Only ZalneviaException is caught. It is stored rather than shown because views must
			// not be touched from this background thread.
			try {
				mServer.logoutUser();
			} catch (ZalneviaServer.ZalneviaException e) {
				mServerException = e;
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			if (mServerException != null) {
				String errorText;
				// Server errors carry their own message; any other failure falls back to the generic
				// communication error.
				if (mServerException instanceof ZalneviaServer.ZalneviaServerException)
					errorText = mServerException.getErrorMessage();
				else
					errorText = getResources().getString(R.string.communication_error_message);
			
				mErrorTextView.setText(errorText);
				// The progress layout is hidden and the error shown while the dialog stays open,
				// so the user can retry or cancel.
				mProgressLayout.setVisibility(View.GONE);
				mErrorTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				// The application is told of the logout before the dialog closes.
				mApp.userLogedOut(true);
				finish();
			}
		}
	}
}
