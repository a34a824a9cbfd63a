/*
 * Phone layout of the issues screen. onCreateView inflates one layout that holds a ViewSwitcher
 * with the issue grid and a details pane, a configuration popup with a date picker, and a title
 * bar for each pane, and it wires their buttons. A grid selection arrives in issueSelected, which
 * fills the details pane, sizes the cover area, starts an asynchronous image load and then
 * switches to details. A date pick is forwarded to the activity by the base and then updates the
 * list bar's subtitle. The load-result hooks do nothing in this layout.
 */
package com.zalnevia.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zalnevia.R;
import com.zalnevia.activities.IssuesActivity;
import com.zalnevia.base.ExistingSubscribersProductKeyInfo;
import com.zalnevia.base.Page;
import com.zalnevia.base.Publication;
import com.zalnevia.base.TDate;
import com.zalnevia.grid.IssueItem;
import com.zalnevia.grid.IssuesGrid;
import com.zalnevia.issues.ConfigurationPopup;

public class IssuesMobileFragment extends AbstractIssuesFragment
{
    private RelativeLayout mActionBar;
    private ImageButton mHomeButton;
    private ImageButton mChangeDateButton;
    private TextView mTitleView;
    private TextView mSubtitleView;
    private ImageButton mDetailsHomeButton;
    private TextView mDetailsTitleView;
    private RelativeLayout mDetailsViewActionBar;
    private TextView mDetailsSubtitleView;
    private TextView mDetailsDescriptionView;
    private ImageView mDetailsImageView;
    private ProgressBar mDetailsProgressBar;
    private RelativeLayout mDetailsView;
    private RelativeLayout mDetailsImageLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the root's own XML layout parameters are not applied.
        View layout = inflater.inflate(R.layout.activity_main_mobile , null);

        IssuesActivity activity = (IssuesActivity) getActivity();

        mViewSwitcher = (ViewSwitcher) layout.findViewById(R.id.viewSwitcher);

        mIssuesGrid = (IssuesGrid) layout.findViewById(R.id.issues_grid);
        mIssuesGrid.setListener(this);

        mProgressView = (RelativeLayout) layout.findViewById(R.id.loadingSpinner);
        mConfigurationView = (ConfigurationPopup) layout.findViewById(R.id.configurationPopup);

        // For Android 3.x API issues
        DatePicker picker = (DatePicker) mConfigurationView.findViewById(R.id.popup_date_picker);
        // setCalendarViewShown exists only from API 11, so the guard keeps older devices from
        // calling it; on newer ones the calendar view is hidden and the date spinners remain.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            picker.setCalendarViewShown(false);
        }
        mConfigurationView.setListener(this);

        //create the top app bar
        mActionBar = (RelativeLayout) layout.findViewById(R.id.title_bar);
        // The list and details bars use the same child ids, so each lookup is made inside its own
        // bar to reach the right instance.
        mActionBar.findViewById(R.id.publication_info).setVisibility(View.GONE);
        mActionBar.findViewById(R.id.title_info).setVisibility(View.VISIBLE);
        mTitleView = (TextView) mActionBar.findViewById(R.id.title);
        mSubtitleView = (TextView) mActionBar.findViewById(R.id.subtitle);

        String title = mActivity.getPublicationTitle();
        // A missing title shows as empty text instead of throwing on toUpperCase.
        mTitleView.setText(title != null ? title.toUpperCase() : "");
        mSubtitleView.setText(getResources().getString(R.string.issues_view_subtitle));

        mHomeButton = (ImageButton) mActionBar.findViewById(R.id.home_button);
        mHomeButton.setImageResource(R.drawable.ic_action_previous_item);
        mHomeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Leaving the list finishes the whole activity.
                mActivity.finish();
            }
        });

        // In manage mode, the manage icon and the date button keep whatever visibility the layout
        // gives them; only outside manage mode are they forced visible.
        if (!activity.isManageIssues())
        {
            mActionBar.findViewById(R.id.title_manage_icon).setVisibility(View.VISIBLE);
        }

        mChangeDateButton = (ImageButton) mActionBar.findViewById(R.id.change_date_button);

        if (!activity.isManageIssues())
        {
            mChangeDateButton.setVisibility(View.VISIBLE);
        }

        mChangeDateButton.setImageResource(R.drawable.ic_add_issue);
        mChangeDateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Toggles the popup; when it opens, bringToFront makes it draw above the
                // switcher's content.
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

        //create the top app bar on details view
        mDetailsViewActionBar = (RelativeLayout) layout.findViewById(R.id.details_title_bar);
        mDetailsHomeButton = (ImageButton) mDetailsViewActionBar.findViewById(R.id.home_button);
        mDetailsHomeButton.setImageResource(R.drawable.ic_action_previous_item);
        mDetailsHomeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Goes back from details to the grid; through the base, this also clears
                // mIsDetailsActive.
                showListView();
            }
        });
        mDetailsViewActionBar.findViewById(R.id.publication_info).setVisibility(View.GONE);
        mDetailsViewActionBar.findViewById(R.id.title_info).setVisibility(View.VISIBLE);

        mDetailsTitleView = (TextView) mDetailsViewActionBar.findViewById(R.id.title);
        mDetailsSubtitleView = (TextView) mDetailsViewActionBar.findViewById(R.id.subtitle);
        mDetailsDescriptionView = (TextView) layout.findViewById(R.id.description_text);
        mDetailsImageView = (ImageView) layout.findViewById(R.id.image_view);
        mDetailsProgressBar = (ProgressBar) layout.findViewById(R.id.imageProgressBar);
        mDetailsView = (RelativeLayout) layout.findViewById(R.id.details_view);
        mDetailsImageLayout = (RelativeLayout) layout.findViewById(R.id.image_layout);

        return layout;
    }

    /**
     * The four load-result hooks do no work in this layout.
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
        // The string resource holds a {0} placeholder, which is replaced with the date's output
        // text.
        mSubtitleView.setText(getResources().getString(R.string.issues_view_subtitle_dynamic).replace("{0}", tDate.toOutString()));
    }

    @Override
    public void issueSelected(IssueItem item)
    {
        super.issueSelected(item);

        mDetailsTitleView.setText(item.getTitle());
        String subtitle = item.getPublishDate().toOutString();
        // TextUtils.isEmpty covers both null and empty, so a missing date shows as blank.
        mDetailsSubtitleView.setText(TextUtils.isEmpty(subtitle) ? "" : subtitle);
        mDetailsDescriptionView.setText(item.getDescription());

        // Width is whatever the layout last measured; before the first layout pass it is 0, and so
        // is the height.
        int width = mDetailsImageLayout.getMeasuredWidth();
        // Height is 1.1 times the width, truncated: a 400 px layout gets 440 px, and a 333 px
        // layout gets 366 px.
        int height = (int)(width * 1.1);                        //magic number multiplication...
        // Replaces the image area's layout parameters with full width and the computed height, and
        // gives the image view the same minimum height.
        mDetailsImageLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height));
        mDetailsImageView.setMinimumHeight(height);

        ImageLoader imageLoader = ImageLoader.getInstance();
        // The shared loader is configured with default settings before each display, and these
        // options keep fetched images in the memory and disk caches.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity().getApplicationContext()));
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
        // The URL comes from Page.applyFixForThumbnail, given the raw image URL, the thumbnail id
        // and the target width and height; the listener callbacks follow the load's progress.
        imageLoader.displayImage(Page.applyFixForThumbnail(item.getImageRowUrl(), item.getThumbnailId(), width, height), mDetailsImageView, options, new ImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String imageUri, View view)
            {
                // While loading, the spinner shows over a checkered background.
                mDetailsProgressBar.setVisibility(View.VISIBLE);
                mDetailsImageLayout.setBackgroundResource(R.drawable.transparent_checkers);
            }

            // Failure and cancellation leave the spinner and the checkered background as they are.
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
            {
                // On success the spinner hides and the background turns transparent, so only the
                // bitmap shows.
                mDetailsProgressBar.setVisibility(View.GONE);
                mDetailsImageLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view)
            {
            }
        });

        // Switched only after the text fields are filled, so the slide-in shows the new issue.
        showDetailsView();
    }

    @Override
    public void existingSubscriptionAccessRequest(ExistingSubscribersProductKeyInfo existingSubscribersProductKeyInfo)
    {
        // Forwards to the activity, the same as the base method.
        mActivity.existingSubscriptionAccessRequest(existingSubscribersProductKeyInfo);
    }
}
