/*
 * Shows a yes/no confirmation screen and hands the answer back as an activity result. The title
 * and message come from the launching intent. Both buttons finish with RESULT_OK. The choice
 * travels in the RESPONSE extra, next to the issue id and HTML flag copied from the start intent,
 * so the caller knows which issue the answer is about. A FlurryHelper session is opened in onStart
 * and closed in onStop.
 */
package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.android.flurryhelpers.FlurryHelper;

public class Confirmation extends Activity {
	
    /**
     * Extra keys shared by the launching intent and the result intent. ISSUE_ID and ISSUE_IS_HTML
     * are read on start and written back unchanged.
     */
    public static final String ISSUE_ID = "issue_id_key";
    public static final String ISSUE_IS_HTML = "issue_is_html_key";
	public static final String RESPONSE = "response_key";
	public static final String TITLE = "title_key";
	public static final String TEXT = "text_key";
	
    ZalneviaApplication mApp;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation_dialog2);
        
        mApp = (ZalneviaApplication)getApplicationContext();
        
        // Get parameters
    	Intent startIntent = getIntent();
    	// Kept final so the click listeners can return them. A missing issue id stays null and a
    	// missing flag defaults to false.
    	final String issueId = startIntent.getStringExtra(ISSUE_ID);
    	final boolean isHtml = startIntent.getBooleanExtra(ISSUE_IS_HTML, false);
    	
    	// Set title of the dialog
    	String dialogTitle = startIntent.getStringExtra(TITLE);
    	// Without a TITLE extra the layout's own title text stays. The same holds for TEXT below.
    	if (dialogTitle != null) {
            TextView title = (TextView)findViewById(R.id.confirmationDialogTitle);
            title.setText(dialogTitle);
    	}
    	
    	// Set text of the dialog
    	String text = startIntent.getStringExtra(TEXT);
    	if (text != null) {
            TextView message = (TextView)findViewById(R.id.confirmationDialogMessage);
            message.setText(text);
    	}

        // Handle yes button click
        Button yesButton = (Button)findViewById(R.id.yesButton);
        yesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	Intent intent = new Intent();
		    	intent.putExtra(RESPONSE, true);
		    	intent.putExtra(ISSUE_ID, issueId);
		        intent.putExtra(ISSUE_IS_HTML, isHtml);
		    	// Yes and no both report RESULT_OK, so callers must read RESPONSE rather than the
		    	// result code. Leaving with Back sets no result, so the caller gets
		    	// RESULT_CANCELED and no data.
		    	setResult(RESULT_OK, intent);
		    	finish();
			}
		});
        
        // Handle no button click
        Button noButton = (Button)findViewById(R.id.noButton);
        noButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	Intent intent = new Intent();
		    	// Same as the yes path except that RESPONSE is false.
		    	intent.putExtra(RESPONSE, false);
		        intent.putExtra(ISSUE_ID, issueId);
		        intent.putExtra(ISSUE_IS_HTML, isHtml);
		    	setResult(RESULT_OK, intent);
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
}
