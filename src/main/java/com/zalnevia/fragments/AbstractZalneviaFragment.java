/*
 * Base for fragments in the main activity. onCreate caches the application and the activity, and
 * subclasses implement the progress, login, startup-task and connectivity hooks declared here.
 */
package com.zalnevia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.ZalneviaActivity;
import com.zalnevia.base.PublicationsContent;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.views.SplashScreen;

/**
 * Base for fragments hosted by a ZalneviaActivity. onCreate casts both the activity and the
 * application, so any other host fails.
 */
public abstract class AbstractZalneviaFragment extends Fragment
{
    protected ZalneviaApplication mApplication;
    protected ZalneviaActivity mActivity;
    protected PublicationsContent mContent;
    /**
     * Assigned by subclasses; hideSplash dereferences it, so it must be set before that call.
     */
    protected SplashScreen mSplashScreen;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mApplication = (ZalneviaApplication) getActivity().getApplication();
        mActivity = (ZalneviaActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base Fragment returns null here, so a subclass that wants a view must supply one.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Each subclass decides how these events change its screen.
     */
    public abstract void showProgress(boolean isShow);

    public abstract void userLoggedIn(UserLoginInfo userLoginInfo);

    public abstract void userLoggedOut();

    public abstract void onInitTaskFailed();

    public abstract void onInitTaskFinished();

    public abstract void onNoNetworkConnection();

    public void hideSplash()
    {
        mSplashScreen.Hide();
    }
}
