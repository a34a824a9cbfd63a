/*
 * Runs the mobile main screen: a horizontal scroll container holds a side menu and a content area
 * whose ViewPager shows one PublicationsFragment page per title. Titles are a My Issues page
 * followed by each category and its subcategories, ordered with a Slovenian collator. The activity
 * drives it through callbacks: after content loads, onInitTaskFinished builds the titles and a new
 * adapter. Without a network, onNoNetworkConnection builds the pager from whatever content is
 * held, and is deferred until the view exists. The home button slides the menu in and out. A menu
 * selection moves the pager and closes the menu. A country change in the menu spinner stores the
 * country and reloads publications.
 */
package com.zalnevia.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.activities.ZalneviaActivity;
import com.zalnevia.activities.dialog.SortDialogFragment;
import com.zalnevia.base.CountryInfo;
import com.zalnevia.base.PublicationsContent;
import com.zalnevia.base.SubCategory;
import com.zalnevia.base.UserLoginInfo;
import com.zalnevia.menu.SortMenu;
import com.zalnevia.mobile.CustomHorizontalScrollView;
import com.zalnevia.mobile.MobileMenu;
import com.zalnevia.views.SplashScreen;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ZalneviaMobileFragment extends AbstractZalneviaFragment implements
        AdapterView.OnItemSelectedListener, MobileMenu.Listener {

    /**
     * Set only at the end of onCreateView; onNoNetworkConnection checks it because it needs the
     * pager and splash views.
     */
    public boolean mIsViewCreated = false;
    /**
     * Records a no-network call that arrived before the view existed, so onActivityCreated can
     * replay it.
     */
    public boolean mPostponeNoNetworkConnection = false;
    private ViewPager mPager;
    /**
     * The spinner reports a selection when it is first filled; this flag lets onItemSelected
     * ignore that first call.
     */
    protected boolean mSpinnerInitializedView = false;
    private CategoriesAdapter mAdapter;
    private RelativeLayout mActionBar;
    private TextView mActionbarTitleView;
    private MobileMenu mMainMenu;
    private View mSliderContent;
    private CustomHorizontalScrollView mSliderContainer;
    private ImageButton mHomeButton;
    private ImageButton mSortButton;
    /**
     * Flattened menu and pager titles built by setupCategories; CategoriesAdapter reads it while
     * it is constructed, so setupCategories must run before any adapter is created.
     */
    private ArrayList<Item> mTitles;
    private FrameLayout mOverlayLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //initialize all views
        FrameLayout frame_layout = (FrameLayout) inflater.inflate(R.layout.trafica_mobile_fragment, container, false );

        mSliderContainer = (CustomHorizontalScrollView) frame_layout.findViewById (R.id.horizontalScrollView);
        mSliderContent = inflater.inflate(R.layout.zalnevia_content, null);
        mMainMenu = (MobileMenu) inflater.inflate(R.layout.main_menu, null);
        mMainMenu.setListener(this);
        mActionBar = (RelativeLayout) mSliderContent.findViewById(R.id.relativelayout_action_bar);
        mHomeButton = (ImageButton) mActionBar.findViewById(R.id.button_home);
        mHomeButton.setImageResource(R.drawable.ic_button_menu);
        mPager = (ViewPager) mSliderContent.findViewById(R.id.categories_pager);
        //keep one page on each side of the current one loaded
        mPager.setOffscreenPageLimit(1);

        mActionbarTitleView = (TextView) mActionBar.findViewById(R.id.action_bar_title);
        mActionbarTitleView.setText(R.string.zalnevia_mobile_name);

        mSplashScreen = (SplashScreen) frame_layout.findViewById(R.id.progressbar_splash);
        // The splash stays up until init finishes, fails, or no network is reported.
        mSplashScreen.Show();
        mSplashScreen.findViewById(R.id.splash_screen_icon).setVisibility(View.VISIBLE);

        //Set country spinner on item selected listener
        Spinner countrySpinnner = (Spinner) mMainMenu.findViewById(R.id.app_country_spinner);
        countrySpinnner.setOnItemSelectedListener(this);




        // The menu comes first and the content second; SizeCallbackForMenu gives the widths the
        // scroll view lays them out with.
        mSliderContainer.initViews(new View[] { mMainMenu, mSliderContent }, 1, new SizeCallbackForMenu(mHomeButton, getActivity().getApplicationContext()));
        mHomeMenuClickListener = new ClickListenerForScrolling(mSliderContainer, mMainMenu);
        mHomeButton.setOnClickListener(mHomeMenuClickListener);

        //set sort button to visible
        mActionBar.findViewById(R.id.action_bar_star_button).setVisibility(View.VISIBLE);
        mSortButton = (ImageButton) mActionBar.findViewById(R.id.button_sort);
        mSortButton.setVisibility(View.VISIBLE);
        mSortButton.setImageResource(R.drawable.ic_button_sort);
        mSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any sort dialog still showing is removed in the same transaction, so only one is
                // ever shown; the back stack entry lets Back dismiss it.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("sort_dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                DialogFragment sortDialog = SortDialogFragment.newInstance();
                sortDialog.show(ft, "sort_dialog");
            }
        });

        mOverlayLayout = (FrameLayout) frame_layout.findViewById(R.id.overlayLayout);

        mIsViewCreated = true;
        return frame_layout;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Replays a no-network report that came in before onCreateView finished.
        if (mPostponeNoNetworkConnection) {
            mPostponeNoNetworkConnection = false;
            onNoNetworkConnection();
        }
    }


    @Override
    public void onInitTaskFinished() {
        // Content must be set before setupCategories, which builds the titles from it.
        mContent = mActivity.getContent();

        if (mContent != null) {
            ArrayList<CharSequence> categories = new ArrayList<CharSequence>();
            for (PublicationsContent.TCategory cat : mContent.categories) {
                categories.add(cat.category.getName());
            }
        }
        setupCategories();
        mAdapter = null;
        mAdapter = new CategoriesAdapter(getActivity().getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        // Index 0 is My Issues, so the pager opens on the first category.
        mPager.setCurrentItem(1);
        mSplashScreen.Hide();
        mMainMenu.setCategories(mTitles);
        // Shows the login state in the menu if the user was already logged in when loading
        // finished.
        if (mActivity.getUserLoginInfo() != null)
            mMainMenu.userLogedIn(mActivity.getUserLoginInfo());
    }

    @Override
    public void onInitTaskFailed() {
        mSplashScreen.Hide();
    }

    @Override
    public void showProgress(boolean show) {
    }

    @Override
    public void onNoNetworkConnection() {
        if (mIsViewCreated) {
            setupCategories();
            // If no content is held, setupCategories leaves the titles empty and the pager holds
            // only the My Issues page, which is selected.
            mAdapter = new CategoriesAdapter(getActivity().getSupportFragmentManager());
            mPager.setAdapter(mAdapter);
            mPager.setCurrentItem(0);
            mSplashScreen.Hide();
        } else {
            mPostponeNoNetworkConnection = true;
        }
    }

    @Override
    public void userLoggedIn(UserLoginInfo info) {
        mMainMenu.userLogedIn(info);
    }

    @Override
    public void userLoggedOut() {
        mMainMenu.userLogedOut();
    }

    public class CategoriesAdapter extends FragmentStatePagerAdapter {
        /**
         * Runs during construction, so mTitles must already be filled; later changes to mTitles do
         * not reach an existing adapter.
         */
        private List<String> mPagerStripTitles = setupTitles();

        public CategoriesAdapter (FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mPagerStripTitles.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are made with the sort order the activity holds when the pager asks for them,
            // which is why changeSortOrder replaces the adapter.
            SortMenu.SortOrder sortOrder = ((ZalneviaActivity) getActivity()).getSortOrder();
            return PublicationsFragment.newInstance(mPagerStripTitles.get(position), sortOrder, position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPagerStripTitles.get(position);
        }

        private List<String> setupTitles() {
            List<String> titles = new ArrayList<String>();
            // My Issues is always the first title, which is why PublicationsFragment treats
            // position 0 as My Issues.
            titles.add(getString(R.string.my_issues).toUpperCase());
            for (Item i : mTitles) {
                titles.add(i.getTitle());
            }
            return titles;
        }
    }


    /**
     * Builds mTitles as sorted categories, each directly followed by its own sorted subcategories;
     * categories ŠPORT (subcategories TENIS, AVTO) and KULTURA give KULTURA, ŠPORT, AVTO, TENIS.
     */
    private void setupCategories() {
        //get top categories
        ArrayList<Item> categoryItems = new ArrayList<Item>();
        HashMap<String, ArrayList<Item>> itemsHashMap = new HashMap<String, ArrayList<Item>>();

        if (mContent != null) {
            for (PublicationsContent.TCategory category : mContent.categories) {
                categoryItems.add(new CategoryItem(category.category.getName().toUpperCase(new Locale("sl-SI"))));
                //get subcategories for this category (if they exist)
                ArrayList<Item> subcategoryItems = new ArrayList<Item>();
                for (SubCategory subcategory : category.subcategories) {
                    subcategoryItems.add(new SubcategoryItem(subcategory.getName().toUpperCase(new Locale("sl-SI"))));
                }
                //sort subcategories, put them in a map
                Collections.sort(subcategoryItems, new AlphabeticalSort());
                // The map key is uppercased the same way as the CategoryItem title, so the lookup
                // by getTitle below finds it.
                itemsHashMap.put(category.category.getName().toUpperCase(new Locale("sl-SI")), subcategoryItems);
            }
            //sort categories
            Collections.sort(categoryItems, new AlphabeticalSort());
        }

        //now put subcategories under their categories
        mTitles = new ArrayList<Item>();
        for (Item category : categoryItems) {
            mTitles.add(category);
            // A category without an entry or with no subcategories is added on its own.
            if (itemsHashMap.get(category.getTitle()) != null) {
                for (Item item : itemsHashMap.get(category.getTitle())) {
                    mTitles.add(item);
                }
            }
        }
    }

    private class AlphabeticalSort implements Comparator<Item> {

        private Collator mCollator;

        public AlphabeticalSort() {
            Locale slovenian = new Locale("sl", "SI");
            // The collator orders accented letters by Slovenian rules instead of by character
            // code.
            mCollator = Collator.getInstance(slovenian);
        }

        @Override
        public int compare(Item lhs, Item rhs) {
            return mCollator.compare(lhs.getTitle(), rhs.getTitle());
        }
    }

    // from MobileMenu
    @Override
    public void onCategorySelected(int position) {
        // Menu positions index mTitles, and pager pages are shifted by one for My Issues.
        mPager.setCurrentItem(position + 1);
        // The click toggles the menu, which is open while the user picks from it, so this closes
        // it.
        mHomeButton.performClick();
    }

    // from MobileMenu
    @Override
    public void onMyIssuesSelected() {
        mPager.setCurrentItem(0);
        mHomeButton.performClick();
    }

    public abstract class Item {
        private String mTitle;
        public Item(String title) {
            mTitle = title;
        }
        public String getTitle() { return mTitle; }
    }

    public class CategoryItem extends Item {
        public CategoryItem(String title) {
            super(title);
        }
    }

    public class SubcategoryItem extends Item {
        public SubcategoryItem(String title) {
            super(title);
        }
    }

    /**
     * Replacing the adapter recreates the pages so they read the new sort order from the activity;
     * the current page index is restored afterwards.
     */
    public void changeSortOrder() {
        int currentItem = mPager.getCurrentItem();
        mAdapter = null;
        mAdapter = new CategoriesAdapter(getActivity().getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(currentItem);
    }

    /**
     * Mirrors the open state of the home menu and is updated by ClickListenerForScrolling.
     */
    private boolean isAtHomeMenu = false;
    public boolean isAtHomeMenu() {
        return isAtHomeMenu;
    }

    public void hideHomeMenu() {
        mHomeMenuClickListener.hideMenu();
    }

    /**
     * Helper class that tells the CustomHorizontalScrollView the width of its children already in
     * a pre-measured fashion.
     */
    static class SizeCallbackForMenu implements CustomHorizontalScrollView.SizeCallback {
        Context mContext;
        int btnWidth;

        View btnSlide;

        public SizeCallbackForMenu(View btnSlide, Context ctx) {
            this.btnSlide = btnSlide;
            this.mContext = ctx;
        }

        @Override
        public void onGlobalLayout() {
            // Adds convertPixelsToDp(30) to the measured button width; at 320 dpi that is 15.
            btnWidth = btnSlide.getMeasuredWidth() + (int) convertPixelsToDp(30f, mContext);
        }

        @Override
        public void getViewSize(int idx, int w, int h, int[] dims) {
            dims[0] = w;
            dims[1] = h;
            final int menuIdx = 0;
            if (idx == menuIdx) {
                dims[0] = w - btnWidth;
            }
        }

        /**
         * Divides by densityDpi / 160, so 30 px at 480 dpi gives 10.
         */
        public static float convertPixelsToDp(float px, Context context){
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            return px / (metrics.densityDpi / 160f);
        }
    }

    /**
     * Created in onCreateView; hideHomeMenu relies on it being set.
     */
    ClickListenerForScrolling mHomeMenuClickListener = null;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (mSpinnerInitializedView) {
            CountryInfo countryInfo =  (CountryInfo) parent.getItemAtPosition(pos);
            //check if not category separator, and if country isn't already selected
            if (countryInfo.getCountryId() != 0 && !countryInfo.equals(mApplication.getCountryInfo())) {
                // Stores the new country, clears the old menu categories, then asks the activity
                // to load publications for that country.
                mApplication.setCountryInfo(countryInfo);
                mActivity.storeCountry(countryInfo);
                //clear old categories for the selected country
                mMainMenu.clearCategories();
                mActivity.loadPublications();
            }

        } else {
            // the first selection comes from the spinner's initialization
            if (!mSpinnerInitializedView)
                mSpinnerInitializedView = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Helper class that handles clicks on the 'home' button and scrolling as appropriate.
     */
    private class ClickListenerForScrolling implements View.OnClickListener {
        HorizontalScrollView scrollView;
        View menu;
        /**
         * Menu state. False, if closed.
         */
        boolean menuOut = false;

        public ClickListenerForScrolling(HorizontalScrollView scrollView, View menu) {
            super();
            this.scrollView = scrollView;
            this.menu = menu;
        }

        /**
         * Scrolling to menuWidth moves the content fully into view and hides the overlay;
         * scrolling to 0 shows the menu and the overlay.
         */
        @Override
        public void onClick(View v) {
            int menuWidth = menu.getMeasuredWidth();
            // Ensure menu is visible
            menu.setVisibility(View.VISIBLE);

            if (menuOut) {
                scrollView.smoothScrollTo(menuWidth, 0);
                mOverlayLayout.setVisibility(View.GONE);
            }
            else {
                // Scroll to 0 to reveal menu
                scrollView.smoothScrollTo(0, 0);
                mOverlayLayout.setVisibility(View.VISIBLE);
            }

            // Invert menu state
            menuOut = !menuOut;
            isAtHomeMenu = menuOut;
        }

        /**
         * Closes the menu only if it is open; otherwise it just marks it closed, so calling it
         * twice has no further effect.
         */
        public void hideMenu() {
            int menuWidth = menu.getMeasuredWidth();
            // Ensure menu is visible
            menu.setVisibility(View.VISIBLE);

            if (menuOut) {
                scrollView.smoothScrollTo(menuWidth, 0);
                mOverlayLayout.setVisibility(View.GONE);
            }

            // The menu is closed now
            menuOut = false;
            isAtHomeMenu = menuOut;
        }
    }

}
