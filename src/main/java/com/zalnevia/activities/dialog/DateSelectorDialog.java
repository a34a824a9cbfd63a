/*
 * Lets the user pick a date and returns it as a TDate under the DATE extra. An incoming TDate
 * preselects the picker. TDate months run one higher than the picker's zero-based months, so the
 * value is shifted down on the way in and up on the way out. Cancel finishes without setting a
 * result.
 */
package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.zalnevia.R;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.base.TDate;

public class DateSelectorDialog extends Activity {

    public static final String DATE = "date_key";

    protected static final String TAG = DateSelectorDialog.class.getName();
	
	DatePicker mDatePicker;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_selector_dialog);
        
        Intent startIntent = getIntent();
        TDate date = startIntent.getParcelableExtra(DATE);
        
        // Get DatePicker
        mDatePicker = (DatePicker)findViewById(R.id.datePicker);
        if (date != null) {
            // For example, a TDate month of 3 becomes picker month 2. Without a date, the picker
            // keeps its default.
            mDatePicker.updateDate(date.getYear(), date.getMonth() - 1, date.getDay());
        }
        
        // Handle OK button click
        View setButton = findViewById(R.id.setButton);
        setButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // The logged month is the picker's raw zero-based value, not the one-based month
                // placed in the result.
                FlurryHelper.logEvent("Date_selected_event", (mDatePicker.getYear() + ", " +
                        (mDatePicker.getMonth()) + ", " + mDatePicker.getDayOfMonth()));
				
				Intent intent = new Intent();
		    	// Adding one restores the TDate month, so picker month 2 is returned as 3.
		    	intent.putExtra(DATE, new TDate(mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth()));
		        setResult(RESULT_OK, intent);
		        finish();
			}
		});
        
        // Handle cancel button click
        View cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        // With no setResult call, the caller receives RESULT_CANCELED and no date.
		        finish();
			}
		});
    }
}
