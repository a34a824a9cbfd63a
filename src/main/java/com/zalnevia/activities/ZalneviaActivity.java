/*
 * Hosts the publications screen: it restores a saved login session and country from this
 * activity's private preferences, picks a tablet or phone fragment, and, when a network is
 * available, starts background tasks that load countries and publications, check gifts and fetch a
 * notification banner. Each task hands its result back on the UI thread into shared state
 * (mContent, the application's country and login info) and then calls into mFragment. Login and
 * logout arrive through Login.Listener, which saves or clears the session and can reload the list.
 * The database helper is acquired lazily at most once while held and released in onDestroy.
 */
package com.zalnevia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.dialog.Information;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.base.CountryInfo;
import com.zalnevia.base.Gift;
import com.zalnevia.base.Publication;
import com.zalnevia.base.PublicationsContent;
import com.zalnevia.base.ZalneviaNotification;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.download.DownloadManager;
import com.zalnevia.fragments.AbstractZalneviaFragment;
import com.zalnevia.fragments.ZalneviaMobileFragment;
import com.zalnevia.fragments.ZalneviaTabletFragment;
import com.zalnevia.helpers.Misc;
import com.zalnevia.issues.DeleteIssuesTask;
import com.zalnevia.menu.SortMenu;
import com.zalnevia.rest.ZalneviaServer;
import com.zalnevia.views.BannerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ZalneviaActivity extends FragmentActivity implements Login.Listener{

    private static final String TAG = "ZalneviaActivity";

    /**
     * Request code checked in onActivityResult; results carrying any other request code are
     * ignored there.
     */
    private static final int COUNTRY_SELECT = 0;

    // fragment with implementation of all functionality (tablet or mobile)
    private AbstractZalneviaFragment mFragment;
    private ZalneviaApplication mApplication;

    // PublicationsContent which holds all the information about current publications content.
    private PublicationsContent mContent;

    // database handle
    private DatabaseHelper mDatabaseHelper = null;

    // async tasks
    private CheckGiftTask mCheckGiftTask = null;
    /**
     * Kept so onDestroy can cancel it; refreshIssuesGrid overwrites it with each new task, so only
     * the newest InitTask is reachable from here.
     */
    private InitTask mInitTask;
    private GetNotificationsTask mGetNotificationsTask;

    // current selected order
    private SortMenu.SortOrder mSelectedOrder = null;

    private UserLoginInfo mUserLoginInfo = null;
    /**
     * Decided once in onCreate from the display; it selects the fragment type, the orientation
     * policy, the spinner item layouts and whether the back key is intercepted.
     */
    private boolean mIsTablet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try
        {
            mApplication = (ZalneviaApplication)getApplicationContext();
            mApplication.setLoginListener(this);
        }catch(Exception ex)
        {
            Log.e(TAG, "", ex);
        }

        // Starts empty and is filled only when InitTask or LoadPublicationsTask finishes; both of
        // those assign their result even on failure, which leaves it null.
        mContent = null;

        // set default sort menu type
        mSelectedOrder = ZalneviaApplication.DEFAULT_SORT_ORDER;

        // get database handle
        mDatabaseHelper = getHelper();

        // restore user login session
        mUserLoginInfo = restoreSession();
        // A restored session is pushed to the application before any background task is created
        // below.
        if(mUserLoginInfo != null)
        {
            // set logged user info
            mApplication.setLogedUserInfo(mUserLoginInfo);
        }

        // restore (previously selected) country info
        CountryInfo countryInfo = restoreCountry();
        // Country fallback order: saved preference first, then the device locale; a locale-derived
        // country is saved so later launches read it from preferences. If neither yields a
        // country, the application's country is left unset.
        if(countryInfo == null)
        {
            // if country was not restored from config check if we can get it from phone settings
            Locale locale = getResources().getConfiguration().locale;
            countryInfo = CountryInfo.localeToCountry(locale);
            if(countryInfo != null)
            {
                // store it
                storeCountry(countryInfo);
            }
        }
        if(countryInfo != null)
            mApplication.setCountryInfo(countryInfo);

        // determine if we are tablet or mobile and set proper fragment layout
        mIsTablet = mApplication.isTablet(getWindowManager().getDefaultDisplay());
        this.setContentView(R.layout.activity_zalnevia);

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if(mIsTablet)
        {
            // Tablets follow the sensor, so both orientations occur; phones use
            // SCREEN_ORIENTATION_NOSENSOR, so their orientation does not follow device rotation.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            mFragment = new ZalneviaTabletFragment();
        }
        else
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

            mFragment = new ZalneviaMobileFragment();
        }

        // mFragment is assigned before the tasks are created, since each task's onPostExecute
        // calls into it.
        ft.add(R.id.zalnevia_fragment_container, mFragment);
        ft.commit();

        // network connection is available
        if(mApplication.isNetworkConnectionAvailable())
        {
            // load issues task
            mInitTask = new InitTask();
            // Each task reports its own result through its onPostExecute; none of them waits for
            // another.
            mInitTask.execute();

            // check gifts task
            mCheckGiftTask = new CheckGiftTask();
            mCheckGiftTask.execute();

            // get notifications task
            mGetNotificationsTask = new GetNotificationsTask();
            mGetNotificationsTask.execute();
        }
        else
        {
            // Without a network none of the three loading tasks is started, so the fragment is
            // told directly; the issue cleanup task below runs in both cases.
            mFragment.onNoNetworkConnection();
        }

        // check if there are any issues to delete
        new DeleteIssuesTask(mApplication, getHelper()).execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The content is cached in the application rather than in the Bundle; mContent can be null
        // here if no load has finished yet or the last one failed.
        super.onSaveInstanceState(outState);

        // cache loaded content
        mApplication.cacheContent(mContent);
    }

    @Override
    protected void onStart() {
        // Opens an analytics session for each visible period; onStop closes it, keeping the two
        // calls paired.
        super.onStart();

        // notify app open
        FlurryHelper.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // notify app close
        FlurryHelper.onEndSession(this);
    }

    /**
     * Writes the country id and name to this activity's private preferences under the keys
     * restoreCountry reads; commit writes synchronously, and countryInfo must not be null.
     */
    public void storeCountry(CountryInfo countryInfo)
    {
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // store selected country
        editor.putInt("sp_country_id_key", countryInfo.getCountryId());
        editor.putString("sp_country_name_key", countryInfo.getCountryName());
        editor.commit();
    }

    public CountryInfo restoreCountry()
    {
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        String name;
        int id = preferences.getInt("sp_country_id_key", -1);
        // -1 is the missing-key sentinel; any stored id produces a CountryInfo, and if the name
        // key is absent the name is the empty string.
        if(id == -1)
            return null;
        else
        {
            name = preferences.getString("sp_country_name_key", "");
            return new CountryInfo(id, name);
        }
    }

    /**
     * Persists the four session fields under the ss_ keys; a null loginInfo clears them through
     * deleteSession instead, and the trailing commit then writes the untouched editor.
     */
    private void storeSession(UserLoginInfo loginInfo)
    {
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if(loginInfo == null)
        {
            // remove session
            deleteSession();
        }
        else
        {
            // store current session token
            editor.putString("ss_name_token", loginInfo.getName());
            editor.putString("ss_username_token", loginInfo.getUsername());
            editor.putString("ss_email_token", loginInfo.getEmail());
            editor.putString("ss_session_token", loginInfo.getSessionToken());
        }
        editor.commit();
    }

    private UserLoginInfo restoreSession()
    {
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        // A session is restored only when the token is present and non-empty and at least one of
        // username or email is non-empty; for example, a saved token with both username and email
        // empty gives null and the user starts logged out. The name may be empty.
        if(!preferences.contains("ss_session_token"))
            return null;

        // load session saved attributes
        String token = preferences.getString("ss_session_token", null);
        if(TextUtils.isEmpty(token))
            return null;

        String username = preferences.getString("ss_username_token","");
        String email = preferences.getString("ss_email_token","");
        // if both fields are empty something is wrong
        if(TextUtils.isEmpty(username) && TextUtils.isEmpty(email))
            return null;

        String name = preferences.getString("ss_name_token", "");

        return new UserLoginInfo(name, username, email, token);
    }

    /**
     * Removes exactly the keys storeSession writes, leaving the country keys in the same
     * preferences file in place.
     */
    private void deleteSession()
    {
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // remove session
        editor.remove("ss_name_token");
        editor.remove("ss_username_token");
        editor.remove("ss_email_token");
        editor.remove("ss_session_token");
        editor.commit();
    }

    public UserLoginInfo getUserLoginInfo()
    {
        return mUserLoginInfo;
    }

    public SortMenu.SortOrder getSortOrder()
    {
        return mSelectedOrder;
    }

    public PublicationsContent getContent()
    {
        return mContent;
    }

    public DatabaseHelper getDatabaseHelper()
    {
        return mDatabaseHelper;
    }

    public void changeSortOrder(SortMenu.SortOrder order)
    {
        // The fragment reads the new order back through getSortOrder, so the field must be set
        // before the fragment is asked to re-sort; the fragment is cast to the phone type.
        mSelectedOrder = order;
        ((ZalneviaMobileFragment)mFragment).changeSortOrder();
    }

    /**
     * Login.Listener callback; a null user is ignored entirely. Otherwise the session is saved and
     * pushed to the application, the list is reloaded only when asked, gifts are checked again
     * with a new task, and the fragment is notified last.
     */
    @Override
    public void UserLogedIn(UserLoginInfo logedUserInfo, boolean refreshIssueList) {
        // store session and user login info
        mUserLoginInfo = logedUserInfo;
        if(mUserLoginInfo != null)
        {
            storeSession(mUserLoginInfo);
            // set logged user info
            mApplication.setLogedUserInfo(mUserLoginInfo);
            // reset list
            if(refreshIssueList)
                refreshIssuesGrid();

            // check gifts task
            mCheckGiftTask = new CheckGiftTask();
            mCheckGiftTask.execute();

            mFragment.userLoggedIn(logedUserInfo);
        }
    }

    /**
     * Clears the session in the field, preferences and application, cancels all downloads when the
     * DownloadManager singleton exists, optionally reloads the list, and notifies the fragment
     * last.
     */
    @Override
    public void UserLogedOut(boolean refreshIssueList) {
        mUserLoginInfo = null;
        deleteSession();

        mApplication.setLogedUserInfo(null);

        DownloadManager downloadManager = DownloadManager.getInstance();
        if(downloadManager != null)
            downloadManager.cancelAll();

        // reset list
        if(refreshIssueList)
            refreshIssuesGrid();

        mFragment.userLoggedOut();
    }

    /**
     * A fresh InitTask is needed because an AsyncTask instance can execute only once; the field
     * then points to the newest task, which is the one onDestroy may cancel.
     */
    private void refreshIssuesGrid()
    {
        mInitTask = new InitTask();
        mInitTask.execute();
    }

    /**
     * Lazily obtains the OrmLite helper; once held, later calls return the same instance until
     * onDestroy releases it, so the two calls in onCreate acquire it only once.
     */
    private DatabaseHelper getHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper =
                    OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only tasks in RUNNING state are cancelled, with interruption of the background thread; a
        // cancelled task gets onCancelled instead of onPostExecute. Tasks still PENDING or already
        // FINISHED are left alone.
        if(mInitTask != null && (mInitTask.getStatus() == AsyncTask.Status.RUNNING))
            mInitTask.cancel(true);

        if (mCheckGiftTask != null && (mCheckGiftTask.getStatus() == AsyncTask.Status.RUNNING))
            mCheckGiftTask.cancel(true);

        if(mGetNotificationsTask != null && (mGetNotificationsTask.getStatus() == AsyncTask.Status.RUNNING))
            mGetNotificationsTask.cancel(true);

        // The helper is released and the field cleared together, so this instance releases it at
        // most once.
        if(mDatabaseHelper != null)
        {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }

    // right padding is only applied outside of portrait orientation
    public void setCountrySpinnerPadding(Spinner countrySpinner, boolean isPortrait)
    {
        // Zero in portrait, otherwise 10 dp converted to pixels; the left, top and bottom padding
        // are always reset to 0.
        int paddingRight = 0;
        if(!isPortrait)
            paddingRight = Misc.ConvertDpToPixels(10.0F, mApplication);

        countrySpinner.setPadding(0, 0, paddingRight, 0);
    }

    /**
     * Fills the country spinner from the application's list. The adapter is created once, with
     * tablet or phone item layouts, and reused afterwards; a null or empty list hides the spinner.
     */
    private void setSpinnerCountries()
    {
        List<CountryInfo> countries = mApplication.getCountries();
        int newCountries = (countries == null ? 0 : countries.size());

        Spinner countrySpinner = (Spinner)findViewById(R.id.app_country_spinner);

        if(newCountries == 0)
        {
            countrySpinner.setVisibility(View.GONE);
        }
        else
        {
            CountrySpinnerAdapter spinnerArrayAdapter = (CountrySpinnerAdapter)countrySpinner.getAdapter();

            if(spinnerArrayAdapter == null)
            {
                if(mIsTablet)
                {
                    spinnerArrayAdapter =
                            new CountrySpinnerAdapter(getApplicationContext(), R.layout.spinner_countries_item, new ArrayList<CountryInfo>());
                    spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_countries_item);
                    spinnerArrayAdapter.setIsTablet(true);
                }
                else
                {
                    spinnerArrayAdapter =
                            new CountrySpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, new ArrayList<CountryInfo>());
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                }

                countrySpinner.setAdapter(spinnerArrayAdapter);
            }

            // Repopulation is keyed on the count alone: an adapter holding 0 items with a list of
            // 5 is refilled, while a new list of the same size as the current one leaves the
            // adapter and its selection unchanged.
            int oldCountries = spinnerArrayAdapter.getCount();

            // countries changed
            if(newCountries != oldCountries)
            {
                spinnerArrayAdapter.clear();
                try
                {
                    // ArrayAdapter lacks addAll on older platform versions; the NoSuchMethodError
                    // is caught and the items are added one by one instead.
                    spinnerArrayAdapter.addAll(countries);
                }catch(NoSuchMethodError err)
                {
                    spinnerArrayAdapter.addCountries(countries);
                }

                spinnerArrayAdapter.notifyDataSetChanged();

                CountryInfo selectedCountry = mApplication.getCountryInfo();
                // 0 means nothing to preselect; otherwise the first list index whose id matches is
                // selected, e.g. selected id 12 found at index 3 selects row 3. With no match the
                // spinner's current selection is left as is.
                int selectedCountryId = (selectedCountry == null ? 0 : selectedCountry.getCountryId());

                // let's see if we are able to preselect a country
                if(selectedCountryId != 0)
                {
                    for(int i = 0; i < newCountries; i++)
                    {
                        if(countries.get(i).getCountryId() == selectedCountryId)
                        {
                            countrySpinner.setSelection(i);
                            break;
                        }
                    }
                }
            }

            countrySpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On the home screen the spinner is shown only when an adapter exists and holds at least one
     * country; every other screen hides it. Nothing happens if the layout has no spinner view.
     */
    public void displayCountriesSpinner(boolean isHome)
    {
        Spinner spinner = (Spinner)findViewById(R.id.app_country_spinner);
        if(spinner != null)
        {
            if(isHome)
            {
                Adapter adapter = spinner.getAdapter();
                // we have some countries to display
                if(adapter != null && adapter.getCount() != 0)
                    spinner.setVisibility(View.VISIBLE);
                else
                    spinner.setVisibility(View.GONE);
            }
            else
            {
                spinner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reapplies orientation-dependent padding and calls notifyDataSetChanged so getView runs again
     * and the tablet portrait blanking follows the new orientation; before setSpinnerCountries has
     * created the adapter, nothing is done.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Spinner countrySpinner = (Spinner)findViewById(R.id.app_country_spinner);
        CountrySpinnerAdapter countrySpinnerAdapter = (CountrySpinnerAdapter)countrySpinner.getAdapter();
        if(countrySpinnerAdapter != null)
        {
            boolean isPortrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            setCountrySpinnerPadding(countrySpinner, isPortrait);
            // update current countries
            countrySpinnerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only COUNTRY_SELECT with RESULT_OK and non-null extras changes anything: the parcel under
     * the country key becomes the application's country and is saved. Publications are not
     * reloaded here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == COUNTRY_SELECT)
        {
            if(resultCode == RESULT_OK)
            {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    CountryInfo countryInfo = extras.<CountryInfo>getParcelable("country");
                    mApplication.setCountryInfo(countryInfo);
                    storeCountry(countryInfo);
                }
            }
        }
    }

    // Starts a background task that loads publications for the current country
    public void loadPublications() {
        // Progress is shown before the task starts; LoadPublicationsTask ends it with
        // showProgress(false) on failure or onInitTaskFinished on success.
        mFragment.showProgress(true);
        LoadPublicationsTask publicationTask = new LoadPublicationsTask();
        publicationTask.execute();
    }

    /**
     * On phones, back first closes an open home menu and consumes the key; otherwise, and always
     * on tablets, default back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && !mIsTablet)
        {
            ZalneviaMobileFragment mobileFragment = (ZalneviaMobileFragment)mFragment;
            if(mobileFragment.isAtHomeMenu())
            {
                mobileFragment.hideHomeMenu();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // -------------------------
    // INNER CLASSES
    // -------------------------

    private class CountrySpinnerAdapter extends ArrayAdapter<CountryInfo>
    {
        /**
         * Separate from the activity's mIsTablet; it stays false unless setIsTablet is called,
         * which only the tablet branch of setSpinnerCountries does.
         */
        private boolean mIsTablet = false;

        public CountrySpinnerAdapter(Context context, int resource, List<CountryInfo> items)
        {
            super(context, resource, items);
        }

        public void setIsTablet(boolean isTablet)
        {
            mIsTablet = isTablet;
        }

        /**
         * Fallback used when addAll is unavailable; a null or empty collection adds nothing.
         */
        public void addCountries(Collection<CountryInfo> collection)
        {
            if(collection == null || collection.size() <= 0)
                return;

            for (CountryInfo c : collection)
            {
                this.add(c);
            }
        }

        /**
         * Only the collapsed view is changed: on a tablet in portrait its text is cleared so the
         * closed spinner shows no name, while dropdown rows come from getDropDownView and keep
         * their text. The cast requires the item layout's root to be a TextView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            TextView cv = (TextView)v;
            if(mIsTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                cv.setText("");
            return v;
        }
    }

    /**
     * Optionally refreshes the country list, then fetches publications for the current country.
     * Errors are stored in mServerException and reported in onPostExecute rather than thrown on
     * the background thread.
     */
    private class InitTask extends AsyncTask<Void, Void, PublicationsContent>
    {
        private final ZalneviaServer mServer;
        private ZalneviaServer.ZalneviaException mServerException;

        public InitTask()
        {
            mServer = ZalneviaServer.getInstance(mApplication);
        }

        @Override
        protected PublicationsContent doInBackground(Void... params) {

            try
            {
                return loadContent();
            }
            catch (ZalneviaServer.ZalneviaServerException e)
            {
                // A not-logged-in error triggers a remote and local logout and one retry whose
                // content or error is returned directly, so that case never reaches the code
                // below. The country-required code gets a localized message; other server errors
                // keep their own.
                switch (e.getErrorCode())
                {
                    // bad session token
                    case ZalneviaServer.ZalneviaServerException.ERROR_SERVER_EXCEPTION_NOT_LOGGEDIN:
                    {
                        // A failing remote logout is ignored so the local logout and the retry
                        // still run after the server rejected the session.
                        try
                        {
                            // perform remote logout
                            mServer.logoutUser();
                        } catch (Exception ex) { }

                        // apply logout locally
                        mApplication.userLogedOut(false);
                        try
                        {
                            return loadContent();
                        }
                        catch (ZalneviaServer.ZalneviaException ex)
                        {
                            mServerException = ex;
                            return null;
                        }
                    }
                    // country required
                    case 15:
                        e.setErrorMessage(getString(R.string.ee_country_required));
                        break;
                }
                mServerException = e;
            }
            catch (ZalneviaServer.ZalneviaException e)
            {
                mServerException = e;
            }

            return null;
        }

        /**
         * Countries are fetched only when the application reports them due. The timestamp is
         * recorded before the result is checked, so a null or empty list still counts as a load
         * and the previously held countries stay.
         */
        protected PublicationsContent loadContent() throws ZalneviaServer.ZalneviaException {
            // check if country codes should be updated
            if(mApplication.needToLoadCountries())
            {
                List<CountryInfo> countries = mServer.getCountries();

                mApplication.setCountriesLastLoadedTimestamp((new Date()).getTime());
                if(countries != null && countries.size() > 0)
                    mApplication.setCountries(countries);
            }

            // Requested with whatever country the application holds, which stays unset when
            // neither preferences nor the locale supplied one; the country-required error is
            // handled by the caller.
            List<Publication> data = mServer.getPublications(mApplication.getCountryInfo());
            return new PublicationsContent(data);
        }

        @Override
        protected void onPostExecute(PublicationsContent result) {
            // Assigned on both paths, so a failed load leaves mContent null; the splash is hidden
            // either way.
            mContent = result;

            mFragment.hideSplash();
            if(mServerException != null)
            {
                // Server errors carry a message shown as is; any other ZalneviaException shows the
                // generic unexpected-error text.
                if(mServerException instanceof ZalneviaServer.ZalneviaServerException)
                    Toast.makeText(getApplicationContext(), mServerException.getErrorMessage(), Toast.LENGTH_LONG).show();
                else
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ee_unexpected_error), Toast.LENGTH_LONG).show();
                }
                mFragment.onInitTaskFailed();
            }
            else
            {
                // The spinner is filled only after a successful load, and the content is cached in
                // the application just as onSaveInstanceState does.
                setSpinnerCountries();

                // preserve last loaded data in singleton application object
                mApplication.cacheContent(mContent);
                // notify UI

                mFragment.onInitTaskFinished();
            }
        }
    }

    /**
     * Reloads only publications, without refreshing countries or touching the splash; error
     * handling mirrors InitTask, including the single retry after a not-logged-in error.
     */
    private class LoadPublicationsTask extends AsyncTask<Void, Void,PublicationsContent> {
        private final ZalneviaServer mServer;
        private ZalneviaServer.ZalneviaException mServerException = null;

        public LoadPublicationsTask() {
            mServer = ZalneviaServer.getInstance(mApplication);
        }

        @Override
        protected PublicationsContent doInBackground(Void... params) {
            try
            {
                return new PublicationsContent(mServer.getPublications(mApplication.getCountryInfo()));
            }
            catch (ZalneviaServer.ZalneviaServerException e)
            {
                switch (e.getErrorCode())
                {
                    // bad session token
                    case ZalneviaServer.ZalneviaServerException.ERROR_SERVER_EXCEPTION_NOT_LOGGEDIN:
                    {
                        try
                        {
                            // perform remote logout
                            mServer.logoutUser();
                        } catch (Exception ex) { }

                        // apply logout locally
                        mApplication.userLogedOut(false);
                        try
                        {
                            return new PublicationsContent(mServer.getPublications(mApplication.getCountryInfo()));
                        }
                        catch (ZalneviaServer.ZalneviaException ex)
                        {
                            mServerException = ex;
                            return null;
                        }
                    }
                    // country required
                    case 15:
                        e.setErrorMessage(getString(R.string.ee_country_required));
                        break;
                }
                mServerException = e;
            }
            catch (ZalneviaServer.ZalneviaException e)
            {
                mServerException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PublicationsContent result) {
            mContent = result;

            if(mServerException != null)
            {
                if(mServerException instanceof ZalneviaServer.ZalneviaServerException)
                    Toast.makeText(getApplicationContext(), mServerException.getErrorMessage(), Toast.LENGTH_LONG).show();
                else
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ee_unexpected_error), Toast.LENGTH_LONG).show();
                }
                // On failure only the progress indicator is dismissed; mContent has already been
                // set to null above.
                mFragment.showProgress(false);
            }
            else
            {
                // preserve last loaded data in singleton application object
                mApplication.cacheContent(mContent);
                // notify UI
                mFragment.onInitTaskFinished();
            }
        }
    }

    /**
     * Fetches one notification and, when its URL is non-empty, downloads the image in the
     * background. onPostExecute then shows either the image as a banner or the message in an
     * information dialog, at most once per positive notification id.
     */
    private class GetNotificationsTask extends AsyncTask<Void, Void, Void>
    {
        private final ZalneviaServer mServer;

        private Bitmap mBitmap;
        private ZalneviaNotification mNotification;

        public GetNotificationsTask()
        {
            mServer = ZalneviaServer.getInstance(mApplication);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Any exception, including an unreachable image, is logged and swallowed;
            // mNotification may already be set while mBitmap stays null, so the text-message
            // branch below can still run.
            try
            {
                mNotification = mServer.getNotifications();
                if(mNotification != null
                        && mNotification.getUrl() != null
                        && mNotification.getUrl().length() > 0)
                {
                    URL url = new URL(mNotification.getUrl());
                    HttpURLConnection conn= (HttpURLConnection)url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream stream = conn.getInputStream();
                    // decodeStream returns null for data that is not a decodable image, which also
                    // leads to the message fallback.
                    mBitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                    conn.disconnect();
                }
            }
            catch(Exception ex)
            {
                Log.e(ZalneviaActivity.class.getName(), "Unable to retrieve notifications.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null notification shows nothing, and an inactive one drops any downloaded image
            // and shows nothing.
            if(mNotification != null)
            {
                if(!mNotification.isActive())
                    mBitmap = null;
                else
                {
                    // check against last id
                    if(mNotification.getId() > 0)
                    {
                        // Positive ids are shown once: id 7 with stored last id 7 returns early,
                        // while id 8 stores 8 and continues. Ids of 0 or below skip both the check
                        // and the store, so they can show on every launch. The id is stored before
                        // display, even if neither image nor message then appears.
                        int notificationId = mNotification.getId();
                        String PREF_NAME = "BANNER_SETTINGS";
                        SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                        int lastDisplayedId = settings.getInt("last_idsplayed_id", 0);
                        if(notificationId == lastDisplayedId)
                        {
                            mBitmap = null;
                            return;
                        }

                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("last_idsplayed_id", notificationId);
                        editor.commit();
                    }

                    // Check if we could load bitmap from remote source
                    if(mBitmap != null)
                    {
                        // process images
                        BannerView bannerView = (BannerView)findViewById(R.id.zalnevia_banner);
                        // The banner becomes visible only when an image was decoded; the message
                        // dialog is used only when there is no image.
                        bannerView.setBannerImage(mBitmap);
                        bannerView.setVisibility(View.VISIBLE);
                    }
                    else if(mNotification.getMessage() != null)
                    {
                        // no image check, have text message
                        Information.show(ZalneviaActivity.this, getResources().getText(R.string.info_dialog_title_info).toString(), mNotification.getMessage());
                    }
                }
            }
        }
    }

    // the idea of this class is to wait for gift response and if there are any gifts, open
    // GiftActivity and pass gifts to it
    private class CheckGiftTask extends AsyncTask<Void, Void, ArrayList<Gift>>
    {
        @Override
        protected ArrayList<Gift> doInBackground(Void... params) {

            // Any ZalneviaException is swallowed and yields null, so a failed check opens nothing.
            ArrayList<Gift> gifts = null;
            try
            {
                final ZalneviaServer server = ZalneviaServer.getInstance(mApplication);
                gifts = server.checkGifts();
            }
            catch(ZalneviaServer.ZalneviaException ex)
            {

            }
            return gifts;
        }

        @Override
        protected void onPostExecute(ArrayList<Gift> gifts) {
            super.onPostExecute(gifts);
            // GiftActivity is started only for a non-empty list, passed as a parcelable list under
            // gift_extra; each login runs a new check, which can start it again.
            if(gifts != null && gifts.size() > 0)
            {
                Intent myIntent = new Intent(getApplicationContext(), GiftActivity.class);
                myIntent.putParcelableArrayListExtra("gift_extra", gifts);
                startActivity(myIntent);
            }
        }
    }
}
