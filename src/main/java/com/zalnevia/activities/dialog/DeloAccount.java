/*
 * Runs a form that either registers a new account or edits the logged-in user's profile, depending
 * on whether the application reports a logged-in user. In edit mode, onCreate starts
 * GetUserDataTask to load and display the profile. save validates the fields into mUserData and
 * SaveUserDataTask sends it to the server, while signout runs SignoutTask. Each task shows the
 * progress overlay before it starts; its onPostExecute, on the UI thread, either shows the server
 * or connection error or finishes the activity. The birth date lives in the static
 * gregorianCalendar, which DatePickerFragment or the loaded profile sets and validate reads.
 */
package com.zalnevia.activities.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.TDate;
import com.zalnevia.base.UserData;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.helpers.Misc;
import com.zalnevia.layouts.DeloMobileHeader;
import com.zalnevia.rest.ZalneviaServer;
import com.zalnevia.views.SplashScreen;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DeloAccount extends FragmentActivity {
	EditText mEmail, mName, mPassword, mConfirmPassword;
	RadioButton mGenderMale, mGenderFemale;
	/**
	 * Static so the static nested DatePickerFragment can write the formatted date into it.
	 */
	static Button mBirthDate;
	EditText mZip, mCity, mQuickCode;
	TextView mSaveButton;
	TextView mErrorTextView;
	ScrollView mMainContainer;
	SplashScreen mProgressOverlay;
	
	/**
	 * Shared with DatePickerFragment. The chosen birth date outlives the activity and is reused by
	 * the next instance unless it is overwritten; a registration clears it.
	 */
	static GregorianCalendar gregorianCalendar;
	
	/**
	 * A fresh object in registration. In edit mode it stays null until GetUserDataTask succeeds.
	 * validate writes the form values into it.
	 */
	UserData mUserData = null;
	/**
	 * True when no user is logged in. It decides between creating and updating the account, and
	 * which fields are required.
	 */
	boolean mIsRegistration;
	
	ZalneviaApplication mApp = null;
	/**
	 * First taken from the isMobile extra to pick the theme and header, then overwritten in
	 * onCreate from the layout structure.
	 */
	boolean mIsMobile = false;
	boolean mIsError = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mIsMobile = getIntent().getBooleanExtra("isMobile", false);
		mApp = (ZalneviaApplication)getApplication();
		
		// The theme is set before setContentView so it applies to the inflated views. Any failure
		// is only printed, and the default theme stays.
		if(mIsMobile) {
	        try {
	            setTheme(android.R.style.Theme_Black_NoTitleBar);
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        catch (Error err)
	        {
	            err.printStackTrace();
	        }
		}
		
		setContentView(R.layout.delo_account);
		
		mErrorTextView = (TextView)findViewById(R.id.error_text);
		mMainContainer = (ScrollView)findViewById(R.id.delo_content_layout);
		mEmail = (EditText)findViewById(R.id.delo_edittext_email);
		mName = (EditText)findViewById(R.id.delo_edittext_name);
		mPassword = (EditText)findViewById(R.id.delo_edittext_password);
		mConfirmPassword = (EditText)findViewById(R.id.delo_edittext_confirm_password);
		mBirthDate = (Button)findViewById(R.id.delo_edittext_birth_date);
		mGenderMale = (RadioButton)findViewById(R.id.delo_radiobutton_male);
		mGenderFemale = (RadioButton)findViewById(R.id.delo_radiobutton_female);
		mZip = (EditText)findViewById(R.id.delo_edittext_zip);
		mCity = (EditText)findViewById(R.id.delo_edittext_city);
		mQuickCode = (EditText)findViewById(R.id.delo_edittext_quick_code);
		View logoutBtn = findViewById(R.id.delo_logout_button);
		mProgressOverlay = (SplashScreen)findViewById(R.id.delo_progress);
		mSaveButton= (TextView)findViewById(R.id.saveButton);

		mSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		});

		mBirthDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getSupportFragmentManager(), "datePicker");
			}
		});
		
		// Handle close button click
		try {
			// If the layout has no deloCloseButton, findViewById returns null and the exception
			// from setOnClickListener is caught, leaving no close handler.
			View closeButton = findViewById(R.id.deloCloseButton);
			closeButton.setOnClickListener(new  View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
				
			});
		} catch(Exception e) {e.printStackTrace();}
		
		if(mIsMobile) {
			DeloMobileHeader mobileHeader = (DeloMobileHeader)findViewById(R.id.mobile_header);
			if(mobileHeader != null) {
				mobileHeader.setTitle(getResources().getString(R.string.deloMobileTitle));
			}
		}
		
		UserLoginInfo user = mApp.getLoggedInUserInfo();
		mIsRegistration = (user == null);
		
		// Recomputed from the layout: a LinearLayout as the scroll view's first child counts as
		// mobile. That layout gets hints below instead of separate labels.
		mIsMobile = (mMainContainer.getChildAt(0) instanceof LinearLayout);
		
		Misc.initRelativeSplashScreen(mProgressOverlay);
		
		if(mIsRegistration) {
			((TextView)findViewById(R.id.header_text)).setText(R.string.deloRegistrationTitle);
			((TextView)findViewById(R.id.saveButton)).setText(R.string.deloRegisterText);

			if(mIsMobile) {
				mPassword.setHint(R.string.deloPasswordLabel);
				mConfirmPassword.setHint(R.string.deloConfirmPasswordLabel);
			} else {
				((TextView)findViewById(R.id.delo_label_email)).setText(R.string.deloEmailLabel);
				((TextView)findViewById(R.id.delo_label_password)).setText(R.string.deloPasswordLabel);
				((TextView)findViewById(R.id.delo_label_confirm_password)).setText(R.string.deloConfirmPasswordLabel);
			}

			logoutBtn.setVisibility(View.GONE);			
			
			// Registration is the only mode where the email can be typed. In edit mode the field
			// shows the logged-in address and is disabled.
			mEmail.setEnabled(true);
			mUserData = new UserData();
			// A new account starts without a birth date, whatever an earlier form left.
			gregorianCalendar = null;

			// If it's a registration, show keyboard from the beginning 
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		} else {
			logoutBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					signout();
				}
			});
			
			mEmail.setEnabled(false);
			mEmail.setText(user.getEmailOrUsername());
			
			// The overlay stays up until GetUserDataTask's onPostExecute hides it.
			showProgressOverlay(true);

			// The profile is looked up by the same email or username shown in the disabled field.
			new GetUserDataTask(user.getEmailOrUsername()).execute();
		}

	}

	// Does very basic validation of the fields
	private boolean validate(UserData userData) {
		// Checks the fields in a fixed order and stops at the first failure, showing its message
		// and focusing that field. result stays false until every check passes. Values that pass
		// are written into userData along the way, so a failed call can leave it partly updated.
		boolean result = false;
		Resources res = getResources();
		String value, confirmPassword;
		
		// NOTE: Email or username is in reality the e-mail  
		if(mIsRegistration) {
			// Registration needs a non-empty, valid email and a non-empty password equal to its
			// confirmation. Both passwords are trimmed first, so a password of only spaces counts
			// as empty.
			value = mEmail.getText().toString().trim();
			if(value.length() == 0) {
				showErrorMessage(res.getString(R.string.deloRegError_no_email));
				mEmail.requestFocus();
				return result;
			}

			if(!Misc.isEmailValid(value)) {
				showErrorMessage(res.getString(R.string.deloRegError_invalid_email));
				mEmail.requestFocus();
				return result;
			}

			userData.setEmail(value);

			value = mPassword.getText().toString().trim();
			confirmPassword = mConfirmPassword.getText().toString().trim();
			if(value.length() == 0) {
				showErrorMessage(res.getString(R.string.deloRegError_no_password));
				mPassword.requestFocus();
				return result;
			}

			if(!value.equals(confirmPassword)) {
				showErrorMessage(res.getString(R.string.deloRegError_passwords_not_equal));
				mConfirmPassword.requestFocus();
				return result;
			}

			userData.setPassword(value);
		} else {
			
			// When editing, the email comes from the logged-in user. An empty password is accepted
			// and stored as empty; a non-empty one must match the confirmation.
			userData.setEmail(mApp.getLoggedInUserInfo().getEmailOrUsername());
			value = mPassword.getText().toString().trim();
			confirmPassword = mConfirmPassword.getText().toString().trim();

			if(value.length() != 0) {
				if(!value.equals(confirmPassword)) {
					showErrorMessage(res.getString(R.string.deloRegError_passwords_not_equal));
					mConfirmPassword.requestFocus();
					return result;
				}
			}

			userData.setPassword(value);
		}
		
		if(mName.getText().toString().trim().length() == 0) {
			showErrorMessage(res.getString(R.string.deloRegError_no_name));
			mName.requestFocus();
			return result;
		} else {
			userData.setName(mName.getText().toString().trim());
		}
		
		// A null calendar means no date was picked or loaded. A year of 1900 or earlier, or of the
		// current year or later, is rejected too, so only years strictly between the two pass.
		if(gregorianCalendar == null || gregorianCalendar.get(Calendar.YEAR) <= 1900 ||
				gregorianCalendar.get(Calendar.YEAR) >=  Calendar.getInstance().get(Calendar.YEAR)) {
			showErrorMessage(res.getString(R.string.deloRegError_no_birth_date));
			// The button is made focusable in touch mode so requestFocus can land on it while the
			// device is in touch mode.
			mBirthDate.setFocusableInTouchMode(true);
			mBirthDate.requestFocus();
			return result;
		} else {
			TDate bDate = TDate.parseOutDate(gregorianCalendar);
			userData.setBirthDate(bDate);
		}
		
		
		// Gender is stored as "M" or "F". With neither radio button checked, validation fails.
		if(mGenderMale.isChecked()) {
			userData.setGender("M");
		} else if(mGenderFemale.isChecked()) {
			userData.setGender("F");
		} else {
			showErrorMessage(res.getString(R.string.deloRegError_no_gender));
			mGenderMale.setFocusableInTouchMode(true);
			mGenderMale.requestFocus();
			return result;
		}
		
		value = mZip.getText().toString().trim();
		if(value.length() == 0) {
			showErrorMessage(res.getString(R.string.deloRegError_no_zip));
			mZip.requestFocus();
			return result;
		} else {
			userData.setZip(value);
		}
		
		value = mCity.getText().toString().trim();
		if(value.length() == 0) {
			showErrorMessage(res.getString(R.string.deloRegError_no_city));
			mCity.requestFocus();
			return result;
		} else {
			userData.setCity(value);
		}

		// The quick code is optional and is stored even when empty.
		userData.setQuickCode(mQuickCode.getText().toString().trim());

		result = true;

		return result;
	}
	
	/**
	 * Copies a loaded profile into the form and into the static calendar, so validate sees the
	 * stored birth date even if the picker is never opened. A missing birth date shows empty
	 * button text.
	 */
	private void displayUserData(UserData userData) {
		mName.setText(userData.getName());
		TDate bdate = userData.getBirthDate();
		mBirthDate.setText(bdate == null ? "" :bdate.toOutString());
		gregorianCalendar = userData.getCalendar();
		
		String gender = userData.getGender();
		// Both buttons are cleared first. A gender other than M or F (case ignored), or an empty
		// one, therefore leaves neither checked.
		mGenderMale.setChecked(false);
		mGenderFemale.setChecked(false);
		if(!TextUtils.isEmpty(gender)) {
			if(gender.equalsIgnoreCase("M")) {
				mGenderMale.setChecked(true);
			} else if(gender.equalsIgnoreCase("F")){
				mGenderFemale.setChecked(true);
			}
		}
		mZip.setText(userData.getZip());
		mCity.setText(userData.getCity());
		mQuickCode.setText(userData.getQuickCode());
	}
	
	// ==============================================================================================
	//
	// Data
	//
	// ==============================================================================================
	private void save() {
		// Passing null clears any earlier message. The inline error view falls back to the default
		// text, and no toast is shown.
		showErrorMessage(null);
		if(validate(mUserData)) {
			
			showProgressOverlay(true);

			// Only a fully validated mUserData is sent.
			new SaveUserDataTask(mUserData).execute();
		}
	}
	
	/**
	 * Sends mUserData off the UI thread. updateUserData receives mIsRegistration to choose between
	 * create and update. Results travel through the fields mUserLoginInfo and mServerException
	 * rather than the return value.
	 */
	private class SaveUserDataTask extends AsyncTask<Void, Void, UserData> {
        ZalneviaServer.ZalneviaException mServerException = null;
        ZalneviaServer mServer;
        UserData mUserData;
        UserLoginInfo mUserLoginInfo;
        
		public SaveUserDataTask(UserData userData) {
			mUserData = userData;
			mServer = ZalneviaServer.getInstance(mApp);
        }

		@Override
		protected UserData doInBackground(Void... params) {
			try {
            	mUserLoginInfo = mServer.updateUserData(mUserData, mIsRegistration);
            } catch (ZalneviaServer.ZalneviaException exception) {
                // The exception is stored for onPostExecute, which runs on the UI thread and may
                // touch views.
                mServerException = exception;
            }
            
            return null;
		}

		@Override
		protected void onPostExecute(UserData userData) {
			showProgressOverlay(false);
			
			if (mServerException != null) {
                showProgressOverlay(false);
                String loginError;
                // A server-side error carries its own message. Any other ZalneviaException is
                // shown as the no-connection message.
                if (mServerException instanceof ZalneviaServer.ZalneviaServerException) {
                    loginError = mServerException.getErrorMessage();
                }
                else {
                    loginError = getResources().getString(R.string.login_error_no_connection);
                }
                
                showErrorMessage(loginError);
				
				// Take care of the focus
                switch (mServerException.getErrorCode()) {
                
                // Error code 6 moves focus to the email field; other codes leave focus where it
                // is.
                case 6:
                	
                	mEmail.requestFocus();
                	break;
                }
				
			} else {
				// Only when the returned session differs from the current one is the user logged
				// in again and issues flagged for reload.
				if (!ZalneviaApplication.isSameSession(mApp.getLoggedInUserInfo(), mUserLoginInfo)) {
					mApp.userLogedIn(mUserLoginInfo, false);
					mApp.mReloadIssues = true; 
				}
				
		    	// RESULT_OK without data tells the caller the save succeeded.
		    	setResult(RESULT_OK);
		        finish();
			}
		}
	}
	
	/**
	 * Loads the profile for the given username with the LOGIN_TYPE_DELO login type. Errors follow
	 * the same pattern as SaveUserDataTask.
	 */
	private class GetUserDataTask extends AsyncTask<Void, Void, UserData> {
        ZalneviaServer.ZalneviaException mServerException = null;
        ZalneviaServer mServer;
        String mUsername;
        
		public GetUserDataTask(String username) {
			mUsername = username;
			mServer = ZalneviaServer.getInstance(mApp);
        }

		@Override
		protected UserData doInBackground(Void... params) {
			UserData userData = null;
			try {
            	userData = mServer.getUserData(mUsername, ZalneviaServer.LOGIN_TYPE_DELO);
            } catch (ZalneviaServer.ZalneviaException exception) {
                mServerException = exception;
            }
            
            return userData;
		}

		@Override
		protected void onPostExecute(UserData userData) {
			showProgressOverlay(false);
			
			if (mServerException != null) {
                showProgressOverlay(false);
                String loginError;
                if (mServerException instanceof ZalneviaServer.ZalneviaServerException) {
                    loginError = mServerException.getErrorMessage();
                }
                else {
                    loginError = getResources().getString(R.string.login_error_no_connection);
                }
                
                showErrorMessage(loginError);
				
                // Hiding the save button leaves no way to call save while mUserData is still null.
                mSaveButton.setVisibility(View.GONE);
			} else {
				// The loaded object becomes mUserData, so a later save updates it in place through
				// validate.
				mUserData = userData;
				displayUserData(userData);
				findViewById(R.id.delo_edittext_name).requestFocus();
			}
		}
	}

	private void signout() {
		showProgressOverlay(true);
		
		new SignoutTask().execute();
	}
	
	private class SignoutTask extends AsyncTask<Void, Void, Void> {
        ZalneviaServer.ZalneviaException mServerException = null;
        ZalneviaServer mServer;
        
		public SignoutTask() {
			mServer = ZalneviaServer.getInstance(mApp);
        }

		@Override
		protected Void doInBackground(Void... params) {
			try {
            	mServer.logoutUser();
            } catch (ZalneviaServer.ZalneviaException exception) {
                mServerException = exception;
            }
            
            return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// On failure the overlay is hidden and the error shown. On success the overlay stays
			// visible while the application logs the user out and the activity finishes.
			if (mServerException != null) {
				showProgressOverlay(false);
				
                String loginError;
                if (mServerException instanceof ZalneviaServer.ZalneviaServerException) {
                    loginError = mServerException.getErrorMessage();
                }
                else {
                    loginError = getResources().getString(R.string.login_error_no_connection);
                }
                
                showErrorMessage(loginError);
			} else {
				// Log off by deleting user session and reloading the view.
				mApp.userLogedOut(true);
				finish();
			}
		}
	}
	
	// ==============================================================================================
	//
	// UI 
	//
	// ==============================================================================================
    public void showProgressOverlay(boolean show) {
    	// The shown element is brought to the front: the overlay when showing, the form container
    	// when hiding. This keeps the visible one on top in their shared parent.
    	if (show) {
        	mProgressOverlay.bringToFront();
    		mProgressOverlay.setVisibility(View.VISIBLE);
    	}
    	else {
    		mProgressOverlay.setVisibility(View.GONE);
    		mMainContainer.bringToFront();
    	}
    }
	
	/**
	 * When the error text view is missing or hidden, a non-empty message becomes a long toast and
	 * an empty one does nothing. Otherwise, an empty message restores the default text in the
	 * default color, and a non-empty one shows in the error color.
	 */
	protected void showErrorMessage(String errorMessage) {
		// Check if error message is set, if not, show generic one
		// First check if textview is used, since mobile version doesn't have it
    	if ((mErrorTextView == null || mErrorTextView.getVisibility() == View.INVISIBLE || mErrorTextView.getVisibility() == View.GONE)) {
        	if (!TextUtils.isEmpty(errorMessage))
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    	}
    	else if (TextUtils.isEmpty(errorMessage)) {
            mErrorTextView.setText(R.string.db_version_error_default);
            mErrorTextView.setTextColor(getResources().getColor(R.color.default_text_color));    		
    	}
    	else {
            mErrorTextView.setText(errorMessage);
            mErrorTextView.setTextColor(getResources().getColor(R.color.error_text_color));    		
    	}
	}
	
	/**
	 * A non-empty message is shown and the error view forced visible, so later showErrorMessage
	 * calls use it instead of toasts. In every case the logout controls and the save button are
	 * hidden, leaving no way to save or log out.
	 */
	protected void setCriticalError(String errorMessage) {
		if (!TextUtils.isEmpty(errorMessage)) {
			showErrorMessage(errorMessage);
			mErrorTextView.setVisibility(View.VISIBLE);
		}
		
		// Handle buttons
		findViewById(R.id.logoutButtonContainer).setVisibility(View.GONE);
		findViewById(R.id.delo_logout_button).setVisibility(View.GONE);
		
    	// Handle save button
		findViewById(R.id.saveButton).setVisibility(View.GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Events whose coordinates fall outside the decor view's hit rectangle return false
		// without being dispatched, so no view in the window receives them.
		Rect dialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(dialogBounds);
		
		// Ignore touches outside the dialog bounds
		if (!dialogBounds.contains((int)ev.getX(), (int)ev.getY())) {
			return false;
		}

		return super.dispatchTouchEvent(ev);
	}
	
	
	// ==============================================================================================
	//
	// Date Picker
	//
	// ==============================================================================================
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	        @Override
	        public Dialog onCreateDialog(Bundle savedInstanceState) {
		            // With no date chosen or loaded, the picker opens on today and today is stored
		            // in the shared calendar. If the dialog is then dismissed, validate rejects
		            // that date because its year is the current year.
		            if(gregorianCalendar == null)
		            	gregorianCalendar = new GregorianCalendar();
		            	
		            final int year = gregorianCalendar.get(Calendar.YEAR);
		            final int month = gregorianCalendar.get(Calendar.MONTH);
		            final int day = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
		            
		            // Calendar.MONTH is zero-based, which is what DatePickerDialog expects.
		            return new DatePickerDialog(getActivity(), this, year, month, day);
	        }

	        @Override
	        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	            // monthOfYear is zero-based like GregorianCalendar's month, so no shift is needed.
	            // Day 5 of picker month 2 is shown as 05.03 followed by the four-digit year.
	            gregorianCalendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
	            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
	            String strDate = sdf.format(gregorianCalendar.getTime());
	            // Writes through the static button, which holds the view from the most recently
	            // created DeloAccount.
	            mBirthDate.setText(strDate);
	        }
	}
	
	
}
