/*
 * Collects name, address, city, email and a subscriber number to activate existing-subscriber
 * access for the product key given in the intent extras, along with optional instruction and hint
 * texts. The activate button clears the error and runs validate; if every field is filled, it
 * shows the progress view and starts an ActivateTask that calls activateExistingSubscriberAccess
 * in the background. onPostExecute either turns the screen into a success message, setting
 * mSuccess, or shows an error. mSuccess then decides whether the back button and the back key
 * return RESULT_OK or RESULT_CANCELED. FlurryHelper sessions are opened in onStart and closed in
 * onStop.
 */
package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.rest.ZalneviaServer;

public class ExistingSubscribersActivation extends Activity {
    // The product key that is associated to the existing subscriber access for which the activation
    // screen is invoked.
    private String mProductKey = null;
    /**
     * Set only by displayResponseSuccess; once true it stays true, and every later exit through
     * the back button or back key returns RESULT_OK.
     */
    private boolean mSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared at the start of onCreate, so each new instance starts unsuccessful.
        mSuccess = false;

        String instructions = null;
        String helpText = null;

        // Get the product key from the intent params
        Bundle b = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras; all three values then stay
        // null and the empty-key branch below is taken.
        if(b != null) {
            mProductKey  = b.getString("productKey");
            instructions = b.getString("instructions");
            helpText     = b.getString("helpText");
        }

        // A null, empty or whitespace-only key cancels the screen. finish only schedules the
        // close, so onCreate still goes on to inflate the layout below.
        if(mProductKey == null || mProductKey.trim().length() == 0) {
            Log.e("ExistingSubscribersActivation", "onCreate - empty `productKey` parameter");

            // We can't continue since the product key is missing (no way to do anything)
            setResult(RESULT_CANCELED);
            finish();
        }

        setContentView(R.layout.existing_subscribers_activation);

        // Lock phone.
        ZalneviaApplication app = (ZalneviaApplication) getApplication();
        // Tablets follow the sensor orientation; other devices get the no-sensor setting.
        if (app.isTablet(getWindowManager().getDefaultDisplay())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        // The instructions and the hint replace the layout's defaults only when they are
        // non-empty.
        if(instructions != null && instructions.length() > 0)
            ((TextView)findViewById(R.id.activation_instructions)).setText(instructions);

        if(helpText != null && helpText.length() > 0)
            ((EditText)findViewById(R.id.activation_subscriber_number_txt)).setHint(helpText);

        findViewById(R.id.activation_activate_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //
                // Activate with the data from fields
                //
                showError(null);
                // The error is cleared before validate, so a failed validation shows no message
                // and only moves focus to the first empty field.
                if(validate()) {
                    activate();
                }
            }
        });

        findViewById(R.id.activation_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before success this returns RESULT_CANCELED; after success the same button reads
                // as a close button and returns RESULT_OK.
                setResult(mSuccess ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // After success the key finishes with RESULT_OK; otherwise RESULT_CANCELED is set before
        // the default back handling closes the activity.
        if(mSuccess) {
            setResult(RESULT_OK);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
	protected void onStart() {
		super.onStart();
        // Paired with onEndSession in onStop, so each visible period opens and closes exactly one
        // session.
        FlurryHelper.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
        FlurryHelper.onEndSession(this);
	}

    /**
     * A null or empty message hides the error view entirely rather than showing blank text.
     */
    private void showError(String errorMsg) {
        TextView txt = (TextView) findViewById(R.id.existing_activation_error_message);

        if (errorMsg != null && errorMsg.length() != 0) {
            txt.setText(errorMsg);
            txt.setVisibility(View.VISIBLE);
        } else {
            txt.setVisibility(View.GONE);
        }
    }

    /**
     * Checks name, address, city, email and subscriber number in that order and stops at the first
     * field whose trimmed text is empty. That field is cleared of any whitespace and focused, and
     * no message is shown. For example, a filled name and an address of three spaces empties and
     * focuses the address field without looking at city.
     */
    private boolean validate() {
        boolean valid = false;

        EditText name = (EditText) findViewById(R.id.activation_name_field);
        String txt = name.getText().toString().trim();
        if (txt.length() == 0) {
            name.setText("");
            name.requestFocus();
        } else {
            EditText address = (EditText) findViewById(R.id.activation_address_field);
            txt = address.getText().toString().trim();
            if (txt.length() == 0) {
                address.setText("");
                address.requestFocus();
            } else {
                EditText city = (EditText) findViewById(R.id.activation_city_field);
                txt = city.getText().toString().trim();
                if (txt.length() == 0) {
                    city.setText("");
                    city.requestFocus();
                } else {
                    EditText email = (EditText) findViewById(R.id.activation_email_field);
                    txt = email.getText().toString().trim();
                    if (txt.length() == 0) {
                        email.setText("");
                        email.requestFocus();
                    } else {
                        EditText subscription = (EditText) findViewById(R.id.activation_subscriber_number_txt);
                        txt = subscription.getText().toString().trim();
                        if (txt.length() == 0) {
                            subscription.setText("");
                            subscription.requestFocus();
                        } else {
                            valid = true;
                        }
                    }
                }
            }
        }

        return valid;
    }

    //
    // Sends the entered subscriber data to the server to activate the access
    //
    private void activate() {
        // Reset all previous error messages
        showError(null);

        showProgressOverlay(true);

        // Each field is read and trimmed again here rather than handed over from validate.
        ActivateTask at = new ActivateTask(
                mProductKey,
                ((EditText)findViewById(R.id.activation_name_field)).getText().toString().trim(),
                ((EditText)findViewById(R.id.activation_address_field)).getText().toString().trim(),
                ((EditText)findViewById(R.id.activation_city_field)).getText().toString().trim(),
                ((EditText)findViewById(R.id.activation_email_field)).getText().toString().trim(),
                ((EditText)findViewById(R.id.activation_subscriber_number_txt)).getText().toString().trim()
        );
        at.execute();
    }

    /**
     * Turns the form into a result screen. It hides the inputs and shows the server's message, or
     * the default success text when that message is empty. It centers the remaining button row,
     * hides the activate button and its divider, and relabels the back button as close.
     */
    private void displayResponseSuccess(String message) {
        mSuccess = true;

        // Hide the fields.
        findViewById(R.id.layout_activation_fields_scroll_view).setVisibility(View.GONE);

        TextView mainMsg = (TextView) findViewById(R.id.activation_main_message_text);

        if(message == null || message.length() == 0)
            message = getResources().getString(R.string.existing_subscribers_activation_success);

        mainMsg.setText(message);
        findViewById(R.id.activation_message_layout).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.layout_activation_buttons)).setGravity(Gravity.CENTER);
        findViewById(R.id.activation_btn_divider).setVisibility(View.GONE);
        findViewById(R.id.activation_activate_btn).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.activation_btn_back)).setText(getResources().getString(R.string.existing_subscribers_activation_close_btn));
    }

    private void showProgressOverlay(boolean show) {
        findViewById(R.id.existing_access_verification_progress).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Carries the product key and the trimmed inputs for one activation request; the outcome is
     * kept in mResponseSuccess, mResponseMessage and mServerException for onPostExecute. Its
     * mProductKey shadows the activity field and holds the same value.
     */
    private class ActivateTask extends AsyncTask<Void, Void, Void> {
        private final String mProductKey;
        private final String mName;
        private final String mAddress;
        private final String mCity;
        private final String mEmail;
        private final String mSubscriptionNumber;

        private ZalneviaServer.ZalneviaException mServerException;
        private boolean mResponseSuccess;
        private String mResponseMessage;

        public ActivateTask(String productKey, String name, String address, String city, String email, String subscriptionNumber) {
            mProductKey = productKey;
            mName = name;
            mAddress = address;
            mCity = city;
            mEmail = email;
            mSubscriptionNumber = subscriptionNumber;
            mResponseSuccess = false;
            mResponseMessage = null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                //
                // Call the server to activate the existing subscriber access
                //
                ZalneviaServer rest = ZalneviaServer.getInstance((ZalneviaApplication) getApplication());

                ZalneviaServer.MessageResponse resp = rest.activateExistingSubscriberAccess(
                        mProductKey,
                        mName,
                        mAddress,
                        mCity,
                        mEmail,
                        mSubscriptionNumber
                );

                // Both the flag and the message are kept, because an unsuccessful response can
                // still carry a message for the user.
                mResponseSuccess = resp.isSuccess();
                mResponseMessage = resp.getMessage();
            } catch (ZalneviaServer.ZalneviaException e) {
                mServerException = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Hidden before any branch, so the progress view disappears whatever the outcome.
            showProgressOverlay(false);

            // Checked in order: a successful response wins, then a thrown exception, then a
            // non-empty failure message, then the unknown-error text. For example, isSuccess false
            // with message "Invalid number" shows that message as an error and keeps the form
            // open.
            if(mResponseSuccess) {
                // The activation was successful
                displayResponseSuccess(mResponseMessage);
            } else if(mServerException != null) {
                // A server error occurred
                showError(mServerException.getErrorMessage());
            } else if(mResponseMessage != null && mResponseMessage.length() > 0) {
                // The activation was unsuccessful display the message from the server
                showError(mResponseMessage);
            } else {
                // Unexpected error ... should not happen
                showError(getResources().getString(R.string.existing_subscribers_activation_unknown_error));
            }
        }
    }
}
