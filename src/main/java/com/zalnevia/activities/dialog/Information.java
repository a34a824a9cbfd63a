/*
 * Shows a title and a text from intent extras in a dialog-style layout, with one confirm button
 * that closes it. Callers start it through the static show method, which fills the same extra keys
 * that onCreate reads. Orientation follows the sensor on tablets and is fixed otherwise, and
 * FlurryHelper sessions bracket onStart and onStop.
 */
package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.android.flurryhelpers.FlurryHelper;

/**
 * Reusable library for displaying dialogs for Information.
 */
public class Information extends Activity{
	// Intent extras with the dialog's title and text.
	private final static String TITLE_KEY = "title_key";
	private final static String TEXT_KEY = "text_key";

	ZalneviaApplication mApp;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.alert_dialog);
		
		ZalneviaApplication app = (ZalneviaApplication) getApplication();
		if(app.isTablet(getWindowManager().getDefaultDisplay()))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);			

		Intent intent = getIntent();
		// A missing extra yields null, which setText displays as empty text.
		String title = intent.getStringExtra(TITLE_KEY);
		String text = intent.getStringExtra(TEXT_KEY);
		
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
		
		TextView textView = (TextView) findViewById(R.id.text);
		textView.setText(text);
		
		TextView confirmButton = (TextView) findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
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
	
	/**
	 * Builds the intent with the same private keys onCreate reads, so callers never handle the key
	 * names themselves.
	 */
	public static void show(Context context, String title, String text){
		Intent intent = new Intent(context, Information.class);
		intent.putExtra(TITLE_KEY, title);
		intent.putExtra(TEXT_KEY, text);
		context.startActivity(intent);		
	}
}
