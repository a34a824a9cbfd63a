/*
 * Shared base for the issue-list fragments. It implements the grid and configuration-popup
 * listener callbacks, mostly by forwarding them to the hosting IssuesActivity, and opens
 * confirmation or gift dialogs for the actions that need them. Subclasses inflate their own layout
 * in onCreateView and must assign the protected view fields there, because showListView,
 * showDetailsView and onBackPressed use them. A ViewSwitcher holds the list and details screens,
 * and mIsDetailsActive records which one is showing, so a back press can leave the details screen
 * before leaving the activity.
 */
package com.zalnevia.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.zalnevia.R;
import com.zalnevia.activities.IssuesActivity;
import com.zalnevia.activities.dialog.CustomDialogFragment;
import com.zalnevia.activities.dialog.SendGiftDialogFragment;
import com.zalnevia.base.ExistingSubscribersProductKeyInfo;
import com.zalnevia.base.ProductKey;
import com.zalnevia.base.Publication;
import com.zalnevia.base.TDate;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPage;
import com.zalnevia.grid.IssueItem;
import com.zalnevia.grid.IssuesGrid;
import com.zalnevia.issues.ConfigurationPopup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractIssuesFragment extends Fragment implements IssuesGrid.Listener, ConfigurationPopup.Listener
{
    public static final String TAG = "AbstractIssuesFragment";
    protected IssuesActivity mActivity;
    protected ViewSwitcher mViewSwitcher;
    protected IssuesGrid mIssuesGrid;
    protected RelativeLayout mProgressView;
    protected ConfigurationPopup mConfigurationView;
    /**
     * True after showDetailsView and false after showListView. It must stay in step with the
     * switcher's displayed child, because onBackPressed relies on this flag instead of asking the
     * switcher.
     */
    private boolean mIsDetailsActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Cached once here; a host that is not an IssuesActivity fails with a ClassCastException
        // at this cast.
        mActivity = (IssuesActivity) getActivity();
    }

    public abstract void onIssuesLoadFinished(Publication publication, int maxDate);

    public abstract void onIssuesLoadFailed();

    public abstract void onLoadIssuesFromDbFinished();

    public abstract void onLoadIssuesFromDbFailed();

    @Override
    public void moreIssuesRequested()
    {
        mActivity.moreIssuesRequested();
    }

    /**
     * The base does no work for a selection; subclasses call super first and then fill their own
     * details view.
     */
    @Override
    public void issueSelected(IssueItem item)
    {
        //nothing needs to be done here
    }

    @Override
    public void issueDownloaded(IssueItem item)
    {
        mActivity.issueDownloaded(item);
    }

    @Override
    public void requestPurchase(String productKey)
    {
        mActivity.requestPurchase(productKey);
    }

    @Override
    public void issueSubscriptionRequest(ArrayList<ProductKey> productKeys)
    {
        mActivity.issueSubscriptionRequest(productKeys);
    }

    @Override
    public void existingSubscriptionAccessRequest(ExistingSubscribersProductKeyInfo existingSubscribersProductKeyInfo)
    {
        mActivity.existingSubscriptionAccessRequest(existingSubscribersProductKeyInfo);
    }

    @Override
    public void removeIssue(int issueId, boolean isHtml)
    {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Any dialog still shown under the same tag is removed in the same transaction, so
        // repeated taps leave only one. Adding to the back stack lets the back button dismiss the
        // dialog by popping this transaction.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("remove_issue_dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // This dialog gets no issue item, only the id and the HTML flag; cancelIssueDownload below
        // does the reverse, passing the item with id 0 and false.
        DialogFragment df = CustomDialogFragment.newInstance(CustomDialogFragment.REMOVE_ISSUE_DIALOG, null, issueId, isHtml);
        df.show(ft, "remove_issue_dialog");
    }

    @Override
    public void sendGift(int issueId)
    {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Same remove-then-show pattern as removeIssue, under its own tag.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("send_gift_dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        SendGiftDialogFragment sendGiftDialogFragment = SendGiftDialogFragment.newInstance(issueId);
        // The activity receives the gift dialog's result, so this cast also requires an
        // IssuesActivity host.
        sendGiftDialogFragment.setListener((IssuesActivity) getActivity());
        sendGiftDialogFragment.show(ft, "send_gift_dialog");
    }

    @Override
    public long calculateIssueSize(int issueId)
    {

        // Adds up the stored size of every page of the issue; for example, pages of 120, 300 and
        // 80 give 500. It returns 0 when there is no activity or database helper. On a
        // SQLException it returns whatever had been added before the failure, which is 0 if the
        // issue or page lookup itself failed.
        long size = 0;

        if (mActivity != null && mActivity.getDatabaseHelper() != null)
        {
            try
            {
                DIssue issue = mActivity.getDatabaseHelper().getIssue(Integer.toString(issueId), false);
                List<DPage> pages = mActivity.getDatabaseHelper().getPages(issue);
                for (DPage page : pages)
                {
                    size += page.getSize();
                }
            }
            catch (SQLException e)
            {
                // ignore exception
            }
        }

        return size;
    }

    @Override
    public void datasetChanged(int issueId)
    {
        mActivity.datasetChanged(issueId);
    }

    @Override
    public void cancelIssueDownload(IssueItem issueItem)
    {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("cancel_issue_download_dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment df = CustomDialogFragment.newInstance(CustomDialogFragment.CANCEL_ISSUE_DOWNLOAD_DIALOG, issueItem, 0, false);
        df.show(ft, "cancel_issue_download_dialog");
    }

    @Override
    public void startIssueDownload(String publicationId, int issueId)
    {
        ((IssuesActivity) getActivity()).startIssueDownload(publicationId, issueId);
    }

    @Override
    public void dateSelected(TDate tDate)
    {
        mActivity.dateSelected(tDate);
    }

    /**
     * Slides the list in from the left and the details out to the right, the reverse of
     * showDetailsView. showPrevious assumes the list is the switcher's first child.
     */
    protected void showListView()
    {
        mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.slide_in_left));
        mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.slide_out_right));
        mViewSwitcher.showPrevious();
        mIsDetailsActive = false;
    }

    public void showDetailsView()
    {
        mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.slide_in_right));
        mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.anim.slide_out_left));
        // showNext moves to the details child.
        mViewSwitcher.showNext();
        mIsDetailsActive = true;
    }

    public IssuesGrid getIssuesGrid()
    {
        return mIssuesGrid;
    }

    public RelativeLayout getProgressView()
    {
        return mProgressView;
    }

    /**
     * Returns true when the press was used here: first by leaving the details screen, otherwise by
     * hiding an open configuration popup. False tells the caller to handle the press itself.
     * mConfigurationView must already be assigned by the subclass, or this throws a
     * NullPointerException.
     */
    public boolean onBackPressed()
    {
        boolean result = false;

        if (mIsDetailsActive)
        {
            showListView();
            result = true;
        }
        else if (mConfigurationView.getVisibility() == View.VISIBLE)
        {
            mConfigurationView.setVisibility(View.GONE);
            result = true;
        }

        return result;
    }

}
