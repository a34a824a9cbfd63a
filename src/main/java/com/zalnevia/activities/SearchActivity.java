/*
 * Lists the latest issue of every publication in a thumbnail grid and filters it by title as the
 * user types. onCreate makes the action bar's home button close the screen and fills the grid once
 * from the application's content through setIssues. It then sets one or two columns from the
 * physical screen diagonal.
 */
package com.zalnevia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.base.Issue;
import com.zalnevia.base.Publication;
import com.zalnevia.base.PublicationsContent;
import com.zalnevia.base.SubCategory;
import com.zalnevia.grid.ThumbGrid;
import com.zalnevia.grid.ThumbItem;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity {

	private ThumbGrid mThumbGrid;
	private EditText mSearchBox;
	private PublicationsContent mContent;
	private RelativeLayout mActionBar;
	private ImageButton mHomeButton;
	private TextView mActionbarTitleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		mSearchBox = (EditText) findViewById(R.id.search_box);
		mContent = ((ZalneviaApplication) getApplication()).getContent();
		mThumbGrid = (ThumbGrid) findViewById(R.id.thumb_grid);
		mActionBar = (RelativeLayout) findViewById(R.id.search_activity_actionbar);
		mHomeButton = (ImageButton) mActionBar
				.findViewById(R.id.iv_actionbar_home);
		mHomeButton.setImageResource(R.drawable.home_button_selector);
		mHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mActionbarTitleView = (TextView) mActionBar
				.findViewById(R.id.view_title);
		mActionbarTitleView.setText(R.string.search_activity_actionbar);
		setIssues();

		if (isTablet()) {
			mThumbGrid.setNumColumns(2);
		} else {
			mThumbGrid.setNumColumns(1);
		}

		// Only afterTextChanged acts, so the grid is filtered once per edit with the full current
		// text.
		mSearchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mThumbGrid.filterByTitle(s.toString());
			}
		});
	}

	@SuppressWarnings("deprecation")
	private boolean isTablet() {
		DisplayMetrics dm = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		int screen_width;
		int screen_height;
		// getSize is available from API 13; older versions use the deprecated width and height
		// getters.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			screen_width = size.x;
			screen_height = size.y;
		} else {
			screen_width = display.getWidth();
			screen_height = display.getHeight();
		}
		display.getMetrics(dm);
		double x = Math.pow(screen_width / dm.xdpi, 2);
		double y = Math.pow(screen_height / dm.ydpi, 2);
		double screenInches = Math.sqrt(x + y);
		return (int) screenInches >= 7 ? true : false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryHelper.onEndSession(this);
	}

	/**
	 * Scales by densityDpi relative to the 160 dpi baseline: 110 dp at 320 dpi gives 220 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	/**
	 * Builds one item per publication across all categories from its last issue and attaches every
	 * subcategory id to it. Thumbnails are requested at 110×155 dp converted to pixels.
	 */
	private void setIssues() {
		List<ThumbItem> items = new ArrayList<ThumbItem>();
		for (PublicationsContent.TCategory category : mContent.categories) {
			for (Publication pub : category.publications) {
				Issue lastIssue = pub.getLastIssue();
				ThumbItem publicationThumbItem = new ThumbItem(pub.getName(),
						pub.getTitle(), lastIssue.getDate().toString(), lastIssue.getAuthor(),
						"", 0.0, lastIssue.getDate());
				for (SubCategory sc : pub.getSubcategories()) {
					publicationThumbItem.addCategory(sc.getId());
				}
				int width = (int) convertDpToPixel(110, getApplicationContext());
				int height = (int) convertDpToPixel(155,
						getApplicationContext());
				publicationThumbItem.setThumbnailUrl(pub.getLastIssue()
						.getThumbnail().getThumbnailUrl(width, height, false));
				items.add(publicationThumbItem);
			}
		}
		mThumbGrid.setIssues(items);
	}

}
