/*
 * Builds a menu bar from MainMenuButton data: one item per button, a grid of subcategory entries
 * for the active button, a sort menu, a search field, and login and my-issues buttons.
 * onFinishInflate looks up the child views, wires their listeners and gets the inflater, so it
 * must run before AddMenuButton or any method that touches those views. A click on an item comes
 * back through ButtonClicked, which moves the highlight, rebuilds the subcategory grid and passes
 * the id to the Listener. Subitem clicks, sort changes, search text and the two extra buttons are
 * passed on the same way, each only when a listener is set. mActiveItem and mButtons are the state
 * that the selection methods share.
 */
package com.zalnevia.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.menu.SortMenu.SortOrder;

import java.util.HashMap;

public class MainMenu extends LinearLayout implements MainMenuItem.Listener, SortMenu.Listener
{
    /**
     * Every call site checks for a null listener first, so events that arrive before SetListener
     * are dropped.
     */
    public interface Listener {
        void MenuItemSelected(String id);

        void MenuSubitemSelected(MenuCategory category);

        void MenuSortOrderChanged(SortOrder newOrder);

        void SearchTextChanged(String text);

        void MyIssuesButtonClicked();

        void LoginButtonClicked();
    }

    /**
     * Pairs the drawable ids for a button's active and inactive looks, as returned by
     * getResourceForId.
     */
    public class ButtonResource {
        public int activeStateResource;
        public int unactiveStateResource;

        public ButtonResource(int active, int unactive) {
            activeStateResource = active;
            unactiveStateResource = unactive;
        }
    }

    LinearLayout mButtonsWrapper;
    /**
     * This is the highlighted item, null until a button is clicked or selected in code; each
     * selection path unhighlights it before replacing it.
     */
    MainMenuItem mActiveItem = null;
    GridView mSubitemsGrid = null;
    SortMenu mSortMenu = null;
    EditText mEditText = null;
    TextView mLogedInUser = null;
    MainMenuItem mLoginButton = null;
    MainMenuItem mIssuesButton = null;
    LinearLayout mOnlinePublicationMenu = null;
    TextView mTransferedPublicationsTitle = null;
    LayoutInflater mInflater = null;

    /**
     * Maps a button id to its inflated item so setMenuItemSelection can find it by id; a duplicate
     * id replaces the map entry.
     */
    private HashMap<String, MainMenuItem> mButtons = new HashMap<String, MainMenuItem>();
	Listener mListener;
	
	/**
	 * Feeds the subcategory grid from one MainMenuButton's list and tracks which subcategory id is
	 * shown as selected.
	 */
	private class SubmenuAdapter extends BaseAdapter {
	    
	    private MainMenuButton mButton;
	    private String mSelectedId;

	    public SubmenuAdapter(MainMenuButton button) {
	        mButton = button;
        }

        public void setSelectedId(String id) {
	        mSelectedId = id;   
	    }
	    
	    public String getSelectedId() {
	        return mSelectedId;
	    }
	    
        @Override
        public int getCount() {
            // Reads the button's live list, so changes to its subcategories appear once the
            // adapter is notified or replaced.
            return mButton != null ? mButton.getSubcategorys().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // A position past the end gives null instead of throwing.
            return mButton != null && mButton.getSubcategorys().size() > position ? mButton.getSubcategorys().get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call; convertView is not reused.
            MainMenuSubitem subitem = (MainMenuSubitem)mInflater.inflate(R.layout.main_menu_subitem, parent, false);
            final MenuCategory subitemCategory = mButton.getSubcategorys().get(position); 
            subitem.setText(subitemCategory.getText());
            // mSelectedId must be non-null here, and initSubcategories and refreshSubcategories
            // set it to ALL_CATEGORIES_ID before attaching the adapter; an entry is bold only when
            // its id equals the stored id.
            subitem.setButtonState(mSelectedId.equals(subitemCategory.getId()));
            subitem.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Storing the new id and then calling notifyDataSetChanged redraws every cell,
                    // so the old entry returns to normal style and the clicked one turns bold
                    // before the listener is told.
                    mSelectedId = subitemCategory.getId();
                    notifyDataSetChanged();
                    
                    if(mListener != null)
                        mListener.MenuSubitemSelected(subitemCategory);
                }
            });
            return subitem;
        }
	}

	public MainMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    protected void onFinishInflate() {
	    super.onFinishInflate();
	    // These ids must exist in the inflated layout; a missing view leaves a null that fails on
	    // first use.
	    mButtonsWrapper = (LinearLayout)this.findViewById(R.id.main_menu_buttons_wrapper);
	    mSubitemsGrid = (GridView) this.findViewById(R.id.main_menu_subitems_grid);
	    mEditText = (EditText) this.findViewById(R.id.sort_edit_text);
	    // Forwards every text change, including one that empties the field, which arrives as an
	    // empty string.
	    mEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mListener != null)
					mListener.SearchTextChanged(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	    mSortMenu = (SortMenu)this.findViewById(R.id.main_menu_sort);
	    // Sort clicks come back to this class through sortOrderChanged.
	    mSortMenu.setListener(this);
	    mLoginButton = (MainMenuItem) this.findViewById(R.id.main_login_button);	    
	    mLoginButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
	            if (mListener != null)
	                mListener.LoginButtonClicked();
            }
        });
	    
	    mIssuesButton = (MainMenuItem)this.findViewById(R.id.main_my_issues_button);
	    mIssuesButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                if(mListener != null)
                    mListener.MyIssuesButtonClicked();
            }
        });
	    mOnlinePublicationMenu = (LinearLayout)this.findViewById(R.id.main_online_publications_menu);
	    mTransferedPublicationsTitle = (TextView)this.findViewById(R.id.main_transfered_publications_title);
	    mLogedInUser = (TextView) this.findViewById(R.id.main_loged_in_user);
	    
	    // The inflater is first set here, so AddMenuButton and SubmenuAdapter.getView depend on
	    // inflation having finished.
	    mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void SetListener(Listener listener) {
		mListener = listener;
	}

	public void AddMenuButton(MainMenuButton button) {
		// The wrapper is passed for layout params only; the item is attached by addView below.
		MainMenuItem item = (MainMenuItem)mInflater.inflate(R.layout.main_menu_item, mButtonsWrapper,  false);
		item.setButtonData(button);
		// Label visibility follows the orientation at the moment the item is added;
		// applyOrientationFix updates it later.
		item.applyOrientationFix(getResources().getConfiguration().orientation);
		item.setListener(this);
        // The tag carries the button data so initSubcategories and refreshSubcategories can
        // rebuild the grid from the item.
        item.setTag(button);
		mButtons.put(button.getId(), item);

        mButtonsWrapper.addView(item);
        
        // hide my issues text when our screen is in portrait
        mIssuesButton.findViewById(R.id.main_my_issues_button_text).setVisibility(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? GONE : VISIBLE );
	}

	public void clearButtons() {
		mButtons.clear();
		mSubitemsGrid.setAdapter(null);
		mButtonsWrapper.removeAllViews();
	}

	/**
	 * Reapplies the portrait rule (label hidden) to every item in the wrapper and to the my-issues
	 * label, for use after the orientation changes.
	 */
	public void applyOrientationFix() {
	    int orientation = getResources().getConfiguration().orientation;
        for(int i = 0; i < mButtonsWrapper.getChildCount(); i++) {
            MainMenuItem item = (MainMenuItem)mButtonsWrapper.getChildAt(i);
            item.applyOrientationFix(orientation);    
        }
        // hide my issues text when our screen is in portrait
        mIssuesButton.findViewById(R.id.main_my_issues_button_text).setVisibility(orientation == Configuration.ORIENTATION_PORTRAIT ? GONE : VISIBLE );	    
	}
	
	/**
	 * Each change of active button gets a fresh adapter, so the subcategory selection resets to
	 * ALL_CATEGORIES_ID; an item without a MainMenuButton tag leaves the grid as it was.
	 */
	private void initSubcategories(MainMenuItem selectedItem) {
	    Object tag = selectedItem.getTag();
        if(tag != null && tag instanceof MainMenuButton) {
            MainMenuButton button = (MainMenuButton)tag;
            SubmenuAdapter adapter = new SubmenuAdapter(button);
            adapter.setSelectedId(MainMenuButton.ALL_CATEGORIES_ID);
            mSubitemsGrid.setAdapter(adapter);
        }	    
	}

    /**
     * Refreshes subcategories menu of current active menu item
     */
    public void refreshSubcategories() {
        // Rebuilds the grid for the active item after its button's subcategories change; this also
        // resets the selection to all categories.
        if(mActiveItem != null) {
            Object tag = mActiveItem.getTag();
            if(tag != null && tag instanceof MainMenuButton) { 
                SubmenuAdapter adapter = new SubmenuAdapter((MainMenuButton)tag);
                adapter.setSelectedId(MainMenuButton.ALL_CATEGORIES_ID);
                mSubitemsGrid.setAdapter(adapter);
            }
        }        
    }
    
    /**
     * Returns null before any button has been selected, or after clearButtons removes the adapter.
     */
    public String getSelectedSubcategoryId() {
        SubmenuAdapter adapter = (SubmenuAdapter) mSubitemsGrid.getAdapter();
        return adapter == null ? null : adapter.getSelectedId();
    }
    
	@Override
	public void ButtonClicked(MainMenuItem item, String id) {
		// Order is unhighlight old, highlight new, rebuild grid, then notify, so the listener sees
		// the new state; clicking the active item again also resets its subcategory selection.
		if (mActiveItem != null)
			mActiveItem.setButtonState(false);
		item.setButtonState(true);
		mActiveItem = item;
		initSubcategories(mActiveItem);
		
		if (mListener != null)
			mListener.MenuItemSelected(id);
	}

	@Override
	public void sortOrderChanged(SortOrder order) {
		if (mListener != null)
			mListener.MenuSortOrderChanged(order);
	}

	public void setSortOrderSelection(SortOrder order) {
		mSortMenu.setSortOrder(order);
	}
	
	public SortOrder getSortOrderSelection() {
	    return mSortMenu.getSortOrder();
	}

	public void setMenuItemSelection(MainMenuButton button) {
		setMenuItemSelection(button.getId());
	}
	
	/**
	 * Always leaves my-issues mode first, even for an unknown id; an unknown id changes nothing
	 * else, and unlike a click the listener is not told.
	 */
	public void setMenuItemSelection(String buttonId) {
	    setMyIssuesActive(false);
	    
	    MainMenuItem item = mButtons.get(buttonId);
		if(item != null) {
	        if (mActiveItem != null)
	            mActiveItem.setButtonState(false);
	        item.setButtonState(true);
	        mActiveItem = item;
	        initSubcategories(mActiveItem);	
		}
	}

	public void setUserName(String userName) {
	    // A null name is ignored and the previous text stays; clearUserName shows the unauthorized
	    // string instead.
	    if(userName != null)
	        mLogedInUser.setText(userName);
	}
	
	public void clearUserName() {
	    mLogedInUser.setText(getContext().getString(R.string.unauthorized));
	}
	
	/**
	 * true paints the my-issues button red, unhighlights the current item and swaps the online
	 * menu for the transferred title; false restores the button background and the online menu.
	 */
	public void setMyIssuesActive(boolean activate) {
	    if(activate) {
	        if (mActiveItem != null)
	            mActiveItem.setButtonState(false);
	        mIssuesButton.setBackgroundColor(getResources().getColor(R.color.zalnevia_red));
	        // show transfered publications title
	        mOnlinePublicationMenu.setVisibility(GONE);
	        mTransferedPublicationsTitle.setVisibility(VISIBLE);
	    } else  {
	        mIssuesButton.setBackgroundResource(R.drawable.main_menu_item_bg);
	        // show online publications menu
	        mOnlinePublicationMenu.setVisibility(VISIBLE);
	        mTransferedPublicationsTitle.setVisibility(GONE);
	    }
	}
	
	public ButtonResource getResourceForId(String id) {
	    // Matches exact ids "magazine", "book" and "catalog", and any other id falls to the last
	    // branch; a null id throws NullPointerException at equals.
	    if(id.equals("magazine"))
	        return new ButtonResource(R.drawable.main_menu_magazine_active_icon, R.drawable.main_menu_magazine_active_icon);
	    else if(id.equals("book"))
	        return new ButtonResource(R.drawable.main_menu_book_active_icon, R.drawable.main_menu_book_active_icon);
	    else if(id.equals("catalog"))
	        return new ButtonResource(R.drawable.main_menu_catalogue_active_icon, R.drawable.main_menu_catalogue_active_icon);
	    else
	        // for all others
	        return new ButtonResource(R.drawable.main_menu_magazine_prew_issues_icon, R.drawable.main_menu_magazine_prew_issues_icon);
	}
}
