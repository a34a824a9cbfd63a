/*
 * Shows one pager page of issue thumbnails in a ThumbGrid. newInstance stores the page title, sort
 * order and position as fragment arguments, and onActivityCreated reads them back. On page 0 the
 * fragment reads downloaded issues from the local database on each resume. On any other page it
 * looks the title up as a category or subcategory in the application's content and shows one
 * thumbnail per publication. Grid requests on the My Issues page start another screen for a
 * result, and a RESULT_OK answer reloads the list.
 */
package com.zalnevia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.ZalneviaActivity;
import com.zalnevia.base.Issue;
import com.zalnevia.base.Publication;
import com.zalnevia.base.PublicationsContent;
import com.zalnevia.base.SubCategory;
import com.zalnevia.base.TDate;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.grid.MyIssuesThumbItem;
import com.zalnevia.grid.ThumbGrid;
import com.zalnevia.grid.ThumbItem;
import com.zalnevia.menu.SortMenu;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The grid listener is registered only in displayMyIssues, so only the My Issues page sends grid
 * requests here.
 */
public class PublicationsFragment extends Fragment implements ThumbGrid.Listener {

    private String mTitle;
    private SortMenu.SortOrder mSortOrder;
    private PublicationsContent mContent;
    private ThumbGrid mThumbGrid;
    private TextView mMessageView;
    private int mPosition;
    /**
     * Request code passed when starting a screen from the grid, and matched again in
     * onActivityResult.
     */
    public static final int MANAGE_ISSUES_RESULT = 0;

    /**
     * State goes into the arguments bundle rather than fields so it is still there when the system
     * recreates the fragment; the keys must match those read in onActivityCreated.
     */
    public static PublicationsFragment newInstance (String title, SortMenu.SortOrder sortOrder, int position) {
        PublicationsFragment f = new PublicationsFragment();

        // Supply the page arguments.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("sortOrder", sortOrder);
        args.putInt("position", position);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.publications_fragment, null);
        mThumbGrid = (ThumbGrid) view.findViewById(R.id.thumb_grid);
        mMessageView = (TextView) view.findViewById(R.id.no_issues_text);
        return view;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTitle = getArguments().getString("title");
        mSortOrder = (SortMenu.SortOrder) getArguments().getSerializable("sortOrder");
        mPosition = getArguments().getInt("position");

        // Position 0 is always the My Issues page, because the pager adapter puts that title
        // first. onResume reads it.
        if (mPosition != 0) {
            displayOnlineIssues();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Issues are downloaded and deleted in other screens, so My Issues is read again whenever
        // the kiosk comes back to the front.
        if (mPosition == 0) {
            displayMyIssues();
        }
    }

    /**
     * Scales by densityDpi / 160, so at 320 dpi 110 dp gives 220 px and 155 dp gives 310 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Only re-sorts the items the grid already holds; mSortOrder keeps the value from the
     * arguments, and later reloads sort with that value.
     */
    public void changeSortOrder (SortMenu.SortOrder sortOrder) {
        mThumbGrid.sortGrid(sortOrder);
    }

    /**
     * Builds the grid from content held by the application: the page title is matched as a top
     * category first and otherwise as a subcategory.
     */
    private void displayOnlineIssues() {
        ZalneviaApplication app = (ZalneviaApplication) getActivity().getApplicationContext();
        mContent = app.getContent();

        // Without loaded content the grid is left as it was.
        if (mContent == null || mContent.categoriesMap == null) {
            Log.e(getClass().getName(), "Error loading issues fragment.");
            return;
        }
        List<Publication> publications = new ArrayList<Publication>();
        //Subcategory?
        if (!mContent.categoriesMap.containsKey(mTitle)) {
            // Only the first top category whose subcategory map has this title is used; if none
            // has it, the list stays empty and the grid shows nothing.
            for (PublicationsContent.TCategory topCategory : mContent.categories) {
                if (topCategory.mSubcategoriesMap.containsKey(mTitle)) {
                    SubCategory subCategory = topCategory.mSubcategoriesMap.get(mTitle);
                    for (Publication p: topCategory.publications) {
                        if (p.containsSubcategory(subCategory))
                            publications.add(p);
                    }
                    break;
                }
            }
            //Category?
        } else {
            // A top-category page uses that category's publication list as it is.
            publications = mContent.categoriesMap.get(mTitle).publications;
        }

        List<ThumbItem> items = new ArrayList<ThumbItem>();
        for (Publication pub : publications) {
            Issue issue = pub.getLastIssue();
            // Each publication is shown through its last issue, which supplies the date text and
            // author.
            ThumbItem publicationThumbItem = new ThumbItem(pub.getName(), pub.getTitle(), issue.getDate().toString(), issue.getAuthor(), "", 0.0, pub.getLastIssue().getDate());
            // Thumbnails are requested at 110 x 155 dp, converted to pixels for the device.
            int width = (int) convertDpToPixel(110, getActivity().getApplicationContext());
            int height = (int) convertDpToPixel(155, getActivity().getApplicationContext());
            publicationThumbItem.setThumbnailUrl(pub.getLastIssue().getThumbnail().getThumbnailUrl(width, height,false));
            items.add(publicationThumbItem);
        }
        mThumbGrid.setIssues(items);
        mThumbGrid.sortGrid(mSortOrder);
    }

    /**
     * Reads downloaded publications from the database and makes one item per publication that
     * still has issues, labelled with how many issues it has and their total size.
     */
    private void displayMyIssues() {
        try {
            DatabaseHelper databaseHelper = ((ZalneviaActivity) getActivity()).getDatabaseHelper();
            //get publications
            List<DPublication> publications = databaseHelper.getPublications(false);
            //get issues for each publication
            ArrayList<ThumbItem> items = new ArrayList<ThumbItem>();
            if (publications.size() == 0) {
                mMessageView.setVisibility(View.VISIBLE);
                mMessageView.setText(R.string.issues_no_issues_on_device_text);
            }
            for (DPublication publication : publications) {
                List<DIssue> issues = databaseHelper.getIssues(publication, false, false, false);
                if (issues.size() != 0) {
                    // The first issue returned supplies the thumbnail image and the publish date.
                    DIssue lastIssue = issues.get(0);
                    String url = lastIssue.getImageUrl();

                    // The label joins the string resource and the count, so three downloaded
                    // issues give that text followed by " 3".
                    items.add(new MyIssuesThumbItem(
                            publication.getExternalId(),
                            publication.getName(),
                            "",
                            url, 0.0, new TDate(lastIssue.getPublishDate()), getString(R.string.publication_number_of_downloaded_text) + " " + issues.size(), DIssue.calculateSize(issues, databaseHelper)
                    ));
                }
            }
            // The message also appears when publications exist but none has issues left, because
            // it depends on items, not on publications.
            if (items.size() == 0) {
                mMessageView.setVisibility(View.VISIBLE);
                mMessageView.setText(R.string.issues_no_issues_on_device_text);
            } else {
                mMessageView.setVisibility(View.GONE);
            }
            mThumbGrid.setIssues(items);
            mThumbGrid.sortGrid(mSortOrder);
            // Registering here lets the grid call startActivityForResult(Intent) on this fragment.
            mThumbGrid.setListener(this);
        } catch (SQLException e) {
            // On a database error the grid and message keep their previous state.
            Log.e(PublicationsFragment.class.getName(), "Error while loading all issues from db: " +  e.getLocalizedMessage());
        }
    }

    @Override
    public void startActivityForResult(Intent intent) {
        startActivityForResult(intent, MANAGE_ISSUES_RESULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK answer to this fragment's own request reloads My Issues; other results
        // leave the grid alone.
        if (requestCode == MANAGE_ISSUES_RESULT) {
            if(resultCode == Activity.RESULT_OK){
                displayMyIssues();
            }
        }
    }

}
