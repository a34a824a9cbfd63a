/*
 * Tablet layout of the issues screen. onCreateView inflates a layout that holds a ViewSwitcher
 * with the issue grid and an IssueDetailsView, a title, close, configuration and back buttons, and
 * a configuration popup with a date picker. Selecting an issue hands its fields to the details
 * view and slides to it, and the back button slides back to the grid. Date picks are only
 * forwarded by the base, and the load-result hooks do nothing here.
 */
package com.zalnevia.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zalnevia.R;
import com.zalnevia.base.ExistingSubscribersProductKeyInfo;
import com.zalnevia.base.Publication;
import com.zalnevia.base.TDate;
import com.zalnevia.grid.IssueItem;
import com.zalnevia.grid.IssuesGrid;
import com.zalnevia.issues.ConfigurationPopup;
import com.zalnevia.issues.IssueDetailsView;

public class IssuesTabletFragment extends AbstractIssuesFragment
{

    private TextView mTitle;
    private ImageView mCloseButton;
    private ImageView mConfigButton;
    private IssueDetailsView mIssueDetails;
    private ImageView mDetailsBackButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, so the root's XML layout parameters are not applied.
        View layout = inflater.inflate(R.layout.activity_main_tablet, null);

        mViewSwitcher = (ViewSwitcher) layout.findViewById(R.id.viewSwitcher);
        mTitle = (TextView) layout.findViewById(R.id.title);
        mProgressView = (RelativeLayout) layout.findViewById(R.id.loadingSpinner);
        mConfigurationView = (ConfigurationPopup) layout.findViewById(R.id.configurationPopup);
        mConfigurationView.setListener(this);

        // For Android 3.x API issues
        DatePicker picker = (DatePicker) mConfigurationView.findViewById(R.id.popup_date_picker);
        // setCalendarViewShown exists only from API 11; the guard avoids calling it on older
        // devices, and on newer ones it hides the calendar view.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            picker.setCalendarViewShown(false);
        }

        String title = mActivity.getPublicationTitle();
        // A null publication title shows as empty text.
        mTitle.setText(title != null ? title.toUpperCase() : "");

        mCloseButton = (ImageView) layout.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Closing finishes the whole activity, not just this fragment.
                mActivity.finish();
            }
        });

        mConfigButton = (ImageView) layout.findViewById(R.id.config_button);
        mConfigButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Toggles the popup and, when it is shown, raises it above the other children.
                if (mConfigurationView.getVisibility() == View.VISIBLE)
                {
                    mConfigurationView.setVisibility(View.GONE);
                }
                else
                {
                    mConfigurationView.setVisibility(View.VISIBLE);
                    mConfigurationView.bringToFront();
                }
            }
        });

        // In manage mode no issues are loaded by date, so the date button is hidden as on a phone.
        if (mActivity.isManageIssues())
        {
            mConfigButton.setVisibility(View.GONE);
        }

        mDetailsBackButton = (ImageView) layout.findViewById(R.id.back_button);
        mDetailsBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Returns to the grid and, through the base, clears the details flag.
                showListView();
            }
        });

        mIssuesGrid = (IssuesGrid) layout.findViewById(R.id.issues_grid);
        mIssuesGrid.setListener(this);

        mIssueDetails = (IssueDetailsView) layout.findViewById(R.id.details_view);

        return layout;
    }


    /**
     * None of the four load-result hooks does any work in this layout.
     */
    @Override
    public void onIssuesLoadFinished(Publication publication, int maxDate)
    {

    }

    @Override
    public void onIssuesLoadFailed()
    {

    }

    @Override
    public void onLoadIssuesFromDbFinished()
    {

    }

    @Override
    public void onLoadIssuesFromDbFailed()
    {

    }

    @Override
    public void dateSelected(TDate tDate)
    {
        super.dateSelected(tDate);
    }

    @Override
    public void issueSelected(IssueItem item)
    {
        super.issueSelected(item);

        mIssueDetails.setTitle(item.getTitle());
        String subtitle = item.getPublishDate().toOutString();
        // Only null is mapped to empty here; an empty string passes through unchanged.
        mIssueDetails.setSubtitle(subtitle == null ? "" : subtitle);
        mIssueDetails.setDescription(item.getDescription());
        // The details view receives the issue id with the raw image URL, not a sized thumbnail
        // URL.
        mIssueDetails.setImageUrl(item.getImageRowUrl(), item.getIssueId());

        // Switched after the details view is filled, so the slide-in shows the selected issue.
        showDetailsView();
    }

    @Override
    public void existingSubscriptionAccessRequest(ExistingSubscribersProductKeyInfo existingSubscribersProductKeyInfo)
    {
        // Forwards to the activity, the same as the base method.
        mActivity.existingSubscriptionAccessRequest(existingSubscribersProductKeyInfo);
    }
}
