/*
 * Builds the tablet main screen from a main menu of category buttons, a country spinner, a
 * thumbnail grid, a progress view and a message view. Once the host activity has content,
 * onInitTaskFinished fills the menu and shows the first category's publications as latest-issue
 * thumbnails. Menu callbacks then refill, sort, filter or search the grid. When there is no
 * network or loading fails, displayMyIssues fills the grid from issues stored in the local
 * database instead. A no-network signal that arrives before the view exists is held in a flag and
 * replayed in onActivityCreated.
 */
package com.zalnevia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.ZalneviaActivity;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.activities.dialog.Logout;
import com.zalnevia.base.CountryInfo;
import com.zalnevia.base.Issue;
import com.zalnevia.base.Publication;
import com.zalnevia.base.PublicationsContent;
import com.zalnevia.base.SubCategory;
import com.zalnevia.base.TDate;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.grid.MyIssuesThumbItem;
import com.zalnevia.grid.ThumbGrid;
import com.zalnevia.grid.ThumbItem;
import com.zalnevia.menu.MainMenu;
import com.zalnevia.menu.MainMenuButton;
import com.zalnevia.menu.MenuCategory;
import com.zalnevia.menu.SortMenu;
import com.zalnevia.views.SplashScreen;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Zalnevia tablet main activity fragment
 */
public class ZalneviaTabletFragment extends AbstractZalneviaFragment implements AdapterView.OnItemSelectedListener,  ThumbGrid.Listener, MainMenu.Listener{

	private MainMenu mMainMenu;
	private ThumbGrid mThumbGrid;
	private RelativeLayout mGridProgressView;
	private TextView mMessageView;
	/**
	 * Set in onCreateView; every later callback dereferences it without a null check.
	 */
	ZalneviaActivity mActivity;
	
	/**
	 * Set to true only at the end of onCreateView, so onNoNetworkConnection knows whether the
	 * views exist or the call must be postponed.
	 */
	public boolean mIsViewCreated = false;
	/**
	 * Set when onNoNetworkConnection arrives before the view exists; onActivityCreated clears it
	 * and replays the call once.
	 */
	public boolean mPostponeNoNetworkConnection = false;
	/**
	 * Stays false until the first onItemSelected call, which only flips it, so the spinner's first
	 * selection event never reloads publications.
	 */
	private boolean mSpinnerInitializedView = false;
	/**
	 * Request code used by startActivityForResult(Intent) and matched in onActivityResult.
	 */
	public final static int MANAGE_ISSUES_RESULT = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		FrameLayout view = (FrameLayout)inflater.inflate(R.layout.zalnevia_tablet, null);
		mActivity = (ZalneviaActivity)getActivity();
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		mMainMenu = (MainMenu) view.findViewById(R.id.main_menu);
		mMainMenu.SetListener(this);
		mMainMenu.setSortOrderSelection(ZalneviaApplication.DEFAULT_SORT_ORDER);
		Spinner spinner = ((Spinner)mMainMenu.findViewById(R.id.app_country_spinner));
		spinner.setOnItemSelectedListener(this);
		// The spinner padding depends on whether the current orientation is portrait.
		mActivity.setCountrySpinnerPadding(spinner, getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	
		mThumbGrid = (ThumbGrid) view.findViewById(R.id.thumb_grid);
		mGridProgressView = (RelativeLayout) view.findViewById(R.id.grid_progress_view);
		mMessageView = (TextView) view.findViewById(R.id.message_view);
		
		UserLoginInfo userLoginInfo = mActivity.getUserLoginInfo();
		if (userLoginInfo != null)
		{
			mMainMenu.setUserName(userLoginInfo.getUsername());
		}
		
		mSplashScreen= (SplashScreen)view.findViewById(R.id.splash_screen);
		
		// If the activity already holds content, the grid is built at once; otherwise the splash
		// screen shows a loading indicator until the activity calls onInitTaskFinished.
		if(mActivity.getContent() != null)
		{
			onInitTaskFinished();
		}
		else
		{
			mSplashScreen.Show();
			mSplashScreen.findViewById(R.id.loading_progress_container).setVisibility(View.VISIBLE);
		}
		// Set last, after all view fields are assigned, because onNoNetworkConnection touches them
		// once this flag is true.
		mIsViewCreated = true;
		return view;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Replays a no-network signal that came in before the view was created.
		if(mPostponeNoNetworkConnection)
		{
			mPostponeNoNetworkConnection = false;
			onNoNetworkConnection();
		}
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The configuration can change before onCreateView has assigned the menu.
		if(mMainMenu != null)
			mMainMenu.applyOrientationFix();
	}

	@Override
	public void onInitTaskFinished()
	{
		// Assumes the activity's content is non-null at this point.
		mContent = mActivity.getContent();
		
		// Add main menu buttons
		mMainMenu.clearButtons();
		// Each category becomes a button keyed by its upper-cased name, with an "all_categories"
		// subitem placed before its real subcategories; SearchTextChanged checks for that id.
		for(PublicationsContent.TCategory currCat : mContent.categories)
		{				
			MainMenu.ButtonResource buttonIcons = mMainMenu.getResourceForId(currCat.category.getId());
			MainMenuButton currButton = new MainMenuButton(currCat.category.getName().toUpperCase(), currCat.category.getName(),
					buttonIcons.unactiveStateResource, buttonIcons.activeStateResource);
			currButton.addSubcategory(new MenuCategory("all_categories", getString(R.string.menu_all_categories)));
			for (SubCategory currentSC : currCat.subcategories) {
				currButton.addSubcategory(new MenuCategory(currentSC.getId(), currentSC.getName()));
			}
			mMainMenu.AddMenuButton(currButton);
		}

		// Show selected category in main screen
		if(mContent.categories.size() > 0)
		{
			// The first category is selected by default and shown through its publications.
			PublicationsContent.TCategory selectedCategory = mContent.categories.get(0);
			mMainMenu.setMenuItemSelection(selectedCategory.category.getName().toUpperCase());
			List<ThumbItem> issues = new ArrayList<ThumbItem>();
			for(Publication currPub : selectedCategory.publications)
			{
				// Each publication is shown through its last issue, which must be non-null and
				// have a date and a thumbnail.
				Issue lastIssue = currPub.getLastIssue();
				ThumbItem pubTI = new ThumbItem(currPub.getName(), currPub.getTitle(), currPub.getLastIssue().getDate().toString(),
						lastIssue.getAuthor(), "", 0, lastIssue.getDate());
				for(SubCategory sc : currPub.getSubcategories())
				{
					pubTI.addCategory(sc.getId());
				}
				// The thumbnail is requested at 110 by 155 dp in pixels; at 320 dpi the factor is
				// 2, giving 220 by 310 pixels.
				int width = (int)(110 * convertDpToPixel(1, mApplication));
				int height = (int)(155 * convertDpToPixel(1, mApplication));
				pubTI.setThumbnailUrl(currPub.getLastIssue().getThumbnail().getThumbnailUrl(width, height, false));
				issues.add(pubTI);
			}
			mThumbGrid.setIssues(issues);
			mThumbGrid.sortGrid(ZalneviaApplication.DEFAULT_SORT_ORDER);
		}
		else
		{
			// With no categories the grid adapter is cleared, leaving an empty grid.
			mThumbGrid.setAdapter(null);

		}
		mGridProgressView.setVisibility(View.GONE);
	}
	
    /**
     * Shows or hides the grid progress view.
     */
    @Override
    public void showProgress(boolean show) 
    {
        mGridProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }	

	/**
	 * Multiplies by densityDpi / 160, so at 240 dpi one dp is 1.5 pixels and 10 dp becomes 15.
	 */
	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}	

	@Override
	public void onNoNetworkConnection()
	{
		// If the views do not exist yet, the call is deferred through
		// mPostponeNoNetworkConnection.
		if(mIsViewCreated)
		{
			displayMyIssues();
			mSplashScreen.Hide();
			mGridProgressView.setVisibility(View.GONE);
		}
		else
		{
			mPostponeNoNetworkConnection = true;
		}
	}

	@Override
	public void onInitTaskFailed()
	{
		// Falls back to the issues stored in the local database.
		displayMyIssues();
		mGridProgressView.setVisibility(View.GONE);
	}

	@Override
	public void userLoggedIn(UserLoginInfo userLoginInfo)
	{
		mMainMenu.setUserName(userLoginInfo.getUsername());
	}

	@Override
	public void userLoggedOut()
	{
		mMainMenu.clearUserName();
	}

	// Main Menu interface

	@Override
	public void MenuSortOrderChanged(SortMenu.SortOrder sortOrder) 
	{
		mThumbGrid.sortGrid(sortOrder);
	}
	
	@Override
    public void MenuItemSelected(String itemId) {
		// Leaving the local issues view hides its message and shows the country spinner again.
		mMessageView.setVisibility(View.GONE);
		mActivity.displayCountriesSpinner(true);
		// An id missing from categoriesMap yields null, and then the grid keeps its current items.
		PublicationsContent.TCategory selectedCategory = mContent.categoriesMap.get(itemId);
		if(selectedCategory != null)
		{
			mMainMenu.setMenuItemSelection(itemId);
			List<ThumbItem> issues = new ArrayList<ThumbItem>();
			for(Publication currPub : selectedCategory.publications)
			{
				Issue lastIssue = currPub.getLastIssue();
				ThumbItem pubTI = new ThumbItem(currPub.getName(), currPub.getTitle(), lastIssue.getDate().toString(), lastIssue.getAuthor(), "", 0, currPub.getLastIssue().getDate());
				for(SubCategory sc : currPub.getSubcategories())
				{
					pubTI.addCategory(sc.getId());
				}
				// Uses the thumbnail URL without size arguments, unlike the 110 by 155 dp request
				// in onInitTaskFinished.
				pubTI.setThumbnailUrl(currPub.getLastIssue().getThumbnail().getThumbnailUrl());
				issues.add(pubTI);
			}
			// Items are sorted by the menu's current sort order before being handed to the grid.
			mThumbGrid.sortIssues(issues, mMainMenu.getSortOrderSelection());
			mThumbGrid.setIssues(issues);
		}
	}


	@Override
	public void MenuSubitemSelected(MenuCategory subitem) 
	{
		// Filters the grid by subcategory id and keeps the current sort order.
		mThumbGrid.filterByCategory(subitem.getId(), mMainMenu.getSortOrderSelection());		
	}

	@Override
	public void SearchTextChanged(String searchText) 
	{
		// Unless the "all_categories" subitem is selected, the subcategory list is refreshed
		// before the grid is filtered by title.
		if(!mMainMenu.getSelectedSubcategoryId().equals("all_categories"))
			mMainMenu.refreshSubcategories();
		mThumbGrid.filterByTitle(searchText);		
	}

	@Override
	public void LoginButtonClicked() 
	{
		// With no logged-in user the Login dialog opens; otherwise the Logout dialog opens with
		// the user's details.
		UserLoginInfo loginInfo = mActivity.getUserLoginInfo();
		if (loginInfo == null)
		{
			Intent loginIntent = new Intent(mActivity.getApplicationContext(), Login.class);
			startActivity(loginIntent);
		}
		else
		{
			Intent logoutIntent = new Intent(mActivity.getApplicationContext(), Logout.class);
			// The username is wrapped in bold tags and followed by the name in brackets when it is
			// non-empty; username "user1" and name "Ann" give "<b>user1</b> (Ann)".
			String loggedInUserInfo = "<b>" + loginInfo.getUsername() + "</b>";
			if (loginInfo.getName() != null && loginInfo.getName().length() > 0)
			{
				loggedInUserInfo += " (" + loginInfo.getName() + ")";
			}
			logoutIntent.putExtra("logedin_user", loggedInUserInfo);
			startActivity(logoutIntent);
		}
	}
	
	@Override
	public void MyIssuesButtonClicked() 
	{
		displayMyIssues();
	}
	
	/**
	 * Builds one thumbnail for each stored publication that has at least one issue, using the
	 * first issue returned for the image and date, plus the issue count and their combined size.
	 */
	public void displayMyIssues()
	{
		// The menu may not exist yet when this runs before the view is created.
		if(mMainMenu != null)
		{
			mMainMenu.setMyIssuesActive(true);
		}		
		
		try {
            // The country spinner is hidden while local issues are shown; MenuItemSelected shows
            // it again.
            mActivity.displayCountriesSpinner(false);
            DatabaseHelper databaseHelper = mActivity.getDatabaseHelper();
            List<DPublication> publications = databaseHelper.getPublications(false);
            ArrayList<ThumbItem> allThumbItems = new ArrayList<ThumbItem>();
            // The message is set here when there are no publications, and set again below when
            // none of them has any issues.
            if(publications.size() == 0)
            {
                mMessageView.setVisibility(View.VISIBLE);
                mMessageView.setText(R.string.no_purchases);
            }
            for (DPublication p : publications) {
                List<DIssue> issues = databaseHelper.getIssues(p, false, false, false);
                if (issues.size() != 0) {
                    DIssue issue = issues.get(0);
                    // The label is the num_issues string, a space and the count, e.g. three stored
                    // issues append " 3".
                    MyIssuesThumbItem iti = new MyIssuesThumbItem( p.getExternalId(), p.getName(), "",
                            issue.getImageUrl(), 0, new TDate(issue.getPublishDate()), getString(R.string.num_issues) + " " + issues.size(),
                            DIssue.calculateSize(issues, databaseHelper));
                    allThumbItems.add(iti);
                }
            }
            if(allThumbItems.size() == 0)
            {
                mMessageView.setVisibility(View.VISIBLE);
                mMessageView.setText(R.string.no_purchases);
            }
            else
            {
                mMessageView.setVisibility(View.GONE);
            }
            mThumbGrid.setIssues(allThumbItems);
            mThumbGrid.sortGrid(ZalneviaApplication.DEFAULT_SORT_ORDER);
            // The grid listener is registered here, so grid callbacks reach this fragment only
            // after this view has been shown.
            mThumbGrid.setListener(this);
        } catch (SQLException e) {
        }
	}
	
	@Override
	public void startActivityForResult(Intent intent) {
		// Tags the launch with MANAGE_ISSUES_RESULT so onActivityResult can recognise its result.
		startActivityForResult(intent, MANAGE_ISSUES_RESULT);
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from that request refreshes the local issues grid.
		if (requestCode == MANAGE_ISSUES_RESULT){
            if (resultCode == Activity.RESULT_OK) {
            	displayMyIssues();
            }
        }
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id)
	{
		if(mSpinnerInitializedView)
		{
	        CountryInfo newCountry = (CountryInfo)adapterView.getItemAtPosition(pos);
	        // A country id of 0, or the same country as the current one, is ignored; otherwise the
	        // country is applied, stored and publications are reloaded.
	        if(newCountry.getCountryId() != 0 && !newCountry.equals(mApplication.getCountryInfo()))
	        {
	        	mApplication.setCountryInfo(newCountry);
	        	mActivity.storeCountry(newCountry);
				mActivity.loadPublications();
	        }
		}
		else if(!mSpinnerInitializedView)
		{
			// The first selection event is only recorded here.
			mSpinnerInitializedView = true;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView)
	{

	}
}
