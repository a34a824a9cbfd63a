/*
 * Scrolling navigation menu that, once inflated, finds its fixed rows for my issues, user and
 * search and wires their clicks. setCategories fills a container with MobileMenuItem rows that
 * each keep their list index, so a tap reports that index to the Listener. userLogedIn and
 * userLogedOut update the user row's texts and the stored login info, which decides whether
 * tapping that row opens Login or Logout. The child views are only found in onFinishInflate, so
 * the other public methods need an inflated menu.
 */
package com.zalnevia.mobile;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.activities.SearchActivity;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.activities.dialog.Logout;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.fragments.ZalneviaMobileFragment;

import java.util.List;

public class MobileMenu extends ScrollView{
	
	/**
	 * Todo: Consider moving views that are always there to layout xml
	 */
	
	/**
	 * Container view for the category menu items.
	 */
	LinearLayout mCategoriesContainer;
	/**
	 * Taken from the context in the constructor and used only by setCategories to inflate one row
	 * per category.
	 */
	LayoutInflater mInflater;
	
	/**
	 * Null means logged out; set by userLogedIn and cleared by userLogedOut, and read by the user
	 * row click to pick Login or Logout.
	 */
	UserLoginInfo mUserLoginInfo;
	
	RelativeLayout mUserButton;
	TextView mUserUsernameText;
	TextView mUserLoginText;
	
	LinearLayout mSearchButton;
	
	LinearLayout mMyIssuesButton;
	
	/**
	 * May be null; taps on my issues and on category rows are then ignored, while search and user
	 * taps still start activities.
	 */
	Listener mListener;
	
	
	
	/**
	 * The idx passed to onCategorySelected is the item's index in the list last given to
	 * setCategories.
	 */
	public interface Listener {
		public void onCategorySelected(int idx);
		public void onMyIssuesSelected();
	}
	
	
	public MobileMenu(Context context, AttributeSet attrs) {
		super(context, attrs);	
		mInflater =  (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}
	
	@Override
	protected void onFinishInflate() {
		// Child views exist only after inflation, so every findViewById lookup and click wiring
		// happens here rather than in the constructor.
		super.onFinishInflate();		
		mCategoriesContainer = (LinearLayout) findViewById(R.id.menu_items_container);
		
		mMyIssuesButton = (LinearLayout)findViewById(R.id.menu_my_issues);
		mMyIssuesButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.onMyIssuesSelected();				
			}
		});
		
		mUserButton = (RelativeLayout)findViewById(R.id.menu_user_button);
		mUserButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mUserLoginInfo == null){
					Intent intent = new Intent(getContext(), Login.class);
					getContext().startActivity(intent);
				}
				else{					
					Intent intent = new Intent(getContext(), Logout.class);
					// Uses the same format as userLogedIn: bold username plus the name in
					// parentheses when it is non-empty, e.g. "user1" and "Admin" give
					// "<b>user1</b> (Admin)", sent as the "logedin_user" extra.
					String logedInUser = "<b>" + mUserLoginInfo.getUsername() + "</b>";
					if(mUserLoginInfo.getName() != null && 
							mUserLoginInfo.getName().length() > 0){
						logedInUser += " (" + mUserLoginInfo.getName() + ")";
					}
					intent.putExtra("logedin_user", logedInUser);					
					getContext().startActivity(intent);					
				}				
			}
		});		
		mUserUsernameText = (TextView)findViewById(R.id.menu_user_username_text);		
		mUserLoginText = (TextView)findViewById(R.id.menu_user_login_text);
		
		mSearchButton = (LinearLayout)findViewById(R.id.menu_search);
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Search opens whatever the login state and whether or not a listener is set.
				getContext().startActivity(new Intent(getContext(), SearchActivity.class));					
			}
		});
	}
	
	public void setListener(Listener listener){
		mListener = listener;
	}
	
	public void clearCategories(){
		mCategoriesContainer.removeAllViews();
	}
	
	public void setCategories(List<ZalneviaMobileFragment.Item> categories){
		// Removes old rows first, so a repeated call replaces the list rather than appending to
		// it.
		mCategoriesContainer.removeAllViews();
		int position = 0;
		for(ZalneviaMobileFragment.Item currCategory : categories){
			// attachToRoot is false so the row gets the container's layout params without being
			// added yet; it is added explicitly after setup.
			MobileMenuItem view = (MobileMenuItem)mInflater.inflate(R.layout.mobile_menu_item, mCategoriesContainer, false);
			view.setText(currCategory.getTitle());
			// A CategoryItem gets the FIRST level style and any other Item the indented SECOND
			// style.
			view.setLevel(currCategory instanceof ZalneviaMobileFragment.CategoryItem ? MobileMenuItem.Level.FIRST : MobileMenuItem.Level.SECOND);
			// The counter advances once per item, so a row's position equals its index in
			// categories.
			view.setPosition(position);
			view.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					if(mListener != null){
						// Reads the index from the tapped view instead of capturing the loop
						// variable, which the inner class could not use since it changes.
						MobileMenuItem view = (MobileMenuItem)v;						
						mListener.onCategorySelected(view.getPosition());
					}					
				}
			});
			mCategoriesContainer.addView(view);
			position++;
		}		
	}
	
	public void userLogedIn(UserLoginInfo userLoginInfo){
		String logedInUser = "<b>" + userLoginInfo.getUsername() + "</b>";
		if(userLoginInfo.getName() != null && 
				userLoginInfo.getName().length() > 0){
			logedInUser += " (" + userLoginInfo.getName() + ")";
		}
		// Html.fromHtml renders the bold tags; userLoginInfo must be non-null because its username
		// is read first.
		mUserUsernameText.setText(Html.fromHtml(logedInUser));		
		mUserLoginText.setText(getResources().getText(R.string.menu_user_logout));
		
		// Stored after the texts change, so from now on the user row opens Logout.
		mUserLoginInfo = userLoginInfo;		
	}
	
	public void userLogedOut(){
		mUserUsernameText.setText(getResources().getText(R.string.menu_please_log_in));		
		mUserLoginText.setText(getResources().getText(R.string.menu_user_press_to_login));
		mUserLoginInfo = null;
	}
}
