/*
 * Provides the username and password sign-in screen for LOGIN_TYPE_ZALNEVIA and the
 * password-hashing helpers that DeloLogin also calls. The login button passes the field texts to
 * LoginUser, which rejects empty values, hashes the password with hashPassword and starts a
 * LoginTask. The task shows the progress view and calls ZalneviaServer.loginUser with the hash and
 * no MD5 value. On the UI thread it then either shows the error or records the login with
 * clearData true and finishes. The registration button opens Registration for a result, whose
 * extras become a UserLoginInfo that is logged in the same way.
 */
package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.helpers.Misc;
import com.zalnevia.rest.ZalneviaServer;

import java.security.MessageDigest;

public class Login extends Activity {

    private static final String TAG = Login.class.getName();
    /**
     * Request code that onActivityResult matches to pick out the Registration result.
     */
    private static final int REGISTRATION_DIALOG = 100001;

    /**
     * Callback pair taking the login info and a clearData flag on login, and only the flag on
     * logout.
     */
    public interface Listener {
        void UserLogedIn(UserLoginInfo userLoginInfo, boolean clearData);
        void UserLogedOut(boolean clearData);
    }

    TextView mErrorTextView;

    EditText mUserName, mPassword;
    TextView mLoginButton, mRegistrationButton, mPasswordButton;
    RelativeLayout mProgressView;

    ZalneviaApplication mApp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        ZalneviaApplication app = (ZalneviaApplication) getApplication();
        if(app.isTablet(getWindowManager().getDefaultDisplay()))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mUserName = (EditText) findViewById(R.id.UserName);
        mPassword = (EditText) findViewById(R.id.Password);
        mLoginButton = (TextView) findViewById(R.id.LoginButton);
        mRegistrationButton = (TextView) findViewById(R.id.RegistrationButton);
        mPasswordButton = (TextView) findViewById(R.id.PasswordButton);
        mErrorTextView = (TextView) findViewById(R.id.ErrorMessage);

        mLoginButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The texts are passed as typed, without trimming, unlike DeloLogin.
                LoginUser(mUserName.getText().toString(), mPassword.getText().toString());
            }
        });

        mRegistrationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Login.this, Registration.class);
                startActivityForResult(intent, REGISTRATION_DIALOG);
            }
        });

        mPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Login.this, LostPassword.class);
                startActivity(intent);
            }
        });

        mProgressView = (RelativeLayout) findViewById(R.id.LoginProgress);

        mApp = (ZalneviaApplication) getApplicationContext();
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

    private void LoginUser(String username, String password){
        // The username is checked before the password, so with both empty only the username error
        // appears.
        if(username == null || username.length() == 0) {
            showLoginError(getResources().getString(R.string.login_username_error));
            return;
        }

        if(password == null || password.length() == 0) {
            showLoginError(getResources().getString(R.string.login_password_error));
            return;
        }

        // Hash password...
        String h_password = hashPassword(password);
        // hashPassword returns null when any exception occurs inside it; the error is then shown
        // and no task starts.
        if(h_password == null) {
            showLoginError(getResources().getString(R.string.login_hash_password_error));
        } else {
            // Do login on the server (in the bg)
            LoginTask loginTask = new LoginTask(username, h_password);
            loginTask.execute();
        }
    }

    private void showLoginError(String msg) {
        // An empty message is ignored and the previous error stays; nothing in this class hides
        // the view again, and a new message simply replaces the old one.
        if(msg == null || msg.length() == 0)
            return;
        mErrorTextView.setText(msg);
        mErrorTextView.setVisibility(View.VISIBLE);
    }

    class LoginTask extends AsyncTask<Void, Void, Void> {
        UserLoginInfo mUserLoginInfo = null;
        ZalneviaServer.ZalneviaException mServerException = null;
        String username;
        String password;
        ZalneviaServer mServer;

        /**
         * The constructor runs on the UI thread before execute, so the progress view appears here;
         * it is hidden again only on failure.
         */
        public LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
            mServer = ZalneviaServer.getInstance(mApp);
            mProgressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The MD5 argument is null on this path, while DeloLogin sends both digests.
                mUserLoginInfo = mServer.loginUser(
                        username,
                        password,
                        /*md5pass=*/null,
                        ZalneviaServer.LOGIN_TYPE_ZALNEVIA
                );
            } catch (ZalneviaServer.ZalneviaException e) {
                mServerException = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(mServerException != null) {
                String loginError;
                if(mServerException instanceof ZalneviaServer.ZalneviaServerException) {
                    loginError = mServerException.getErrorMessage();
                } else {
                    loginError = getResources().getString(R.string.login_generic_error);
                }
                showLoginError(loginError);
                mProgressView.setVisibility(View.GONE);
            } else {
                // The second argument is true here, and the registration path in onActivityResult
                // passes true as well.
                mApp.userLogedIn(mUserLoginInfo, true);
                finish();
            }
        }

    }

    /**
     * Create a hash from the real password.
     *
     * @param realPassword String. Real password entered in the login fields.
     * @return String. The hash value for the real password.
     */
    public static String hashPassword(String realPassword) {
        // Encodes the password as UTF-8, digests it with SHA-256 and hands the 32 digest bytes to
        // Misc.getHex. Any exception, including one from a null realPassword, is logged and leaves
        // the result null, which both callers treat as a hashing failure.
        String hashValue = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] textBytes = realPassword.getBytes("UTF-8");
            md.update(textBytes, 0, textBytes.length);
            byte[] sha256Bytes = md.digest();
            hashValue = Misc.getHex(sha256Bytes);
        } catch (Exception ex) {
            Log.d(TAG, "md5password exception", ex);
        }

        return hashValue;
    }

    /**
     * Create an MD5 hash from the real password, passed to the server
     * alongside the SHA-256 hash.
     *
     * @param realPassword String
     * @return String|null
     */
    public static String md5password(String realPassword) {
        // Follows the same steps as hashPassword but with MD5, so the digest has 16 bytes;
        // failures are logged and return null, which DeloLogin checks before contacting the
        // server.
        String hashValue = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] textBytes = realPassword.getBytes("UTF-8");
            md.update(textBytes, 0, textBytes.length);
            byte[] md5Bytes = md.digest();
            hashValue = Misc.getHex(md5Bytes);
        } catch (Exception ex) {
            Log.d(TAG, "md5password exception", ex);
        }

        return hashValue;
    }

    /*
     * This function receives the answer from the Registration activity and logs
     * in the newly created user with the user data returned in the result intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for REGISTRATION_DIALOG is handled. The four extras go to UserLoginInfo
        // in the order name, username, email, session, and a missing extra arrives as null.
        if (requestCode == REGISTRATION_DIALOG && resultCode == RESULT_OK) {
            // Registration was successful and login was successful.
            UserLoginInfo user = new UserLoginInfo(
                    data.getStringExtra("ss_name_token"),
                    data.getStringExtra("ss_username_token"),
                    data.getStringExtra("ss_email_token"),
                    data.getStringExtra("ss_session_token")
            );

            mApp.userLogedIn(user, true);
            finish();
        }
    }
}
