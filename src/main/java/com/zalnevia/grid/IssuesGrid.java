/*
 * Shows a publication's issues as one scrolling list that mixes a message or subscription row,
 * issue rows and an optional refresh row, and also a separate list for managing downloaded issues.
 * setIssues or setIssuesMessage builds a list of row wrappers and hands it to IssuesGridAdapter,
 * which asks each wrapper for its view; setManageIssues swaps in ManageIssuesGridAdapter instead.
 * Pulling the refresh row upward by a quarter of the list height calls
 * Listener.moreIssuesRequested, and further refreshes stay blocked until refreshComplete is
 * called. User actions on rows go out through the Listener given to setListener.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.base.ExistingSubscribersProductKeyInfo;
import com.zalnevia.base.ProductKey;
import com.zalnevia.base.SubscriptionInfo;

import java.util.ArrayList;
import java.util.List;

public class IssuesGrid extends ListView {

	/**
	 * Callbacks through which rows and the pull-to-refresh gesture hand user actions and size
	 * queries to the owner.
	 */
	public interface Listener
	{
		void datasetChanged(int issueId);
		void issueSelected(IssueItem item);
		void issueDownloaded(IssueItem item);
		long calculateIssueSize(int issueId);
		void removeIssue(int issueId, boolean isHtml);
		void requestPurchase(String id);
		void existingSubscriptionAccessRequest(ExistingSubscribersProductKeyInfo info);
		void issueSubscriptionRequest(ArrayList<ProductKey> pkInfo);
		void cancelIssueDownload(IssueItem item);
		void startIssueDownload(String publicationId, int issueId);
		void moreIssuesRequested();
		void sendGift(int id);
	}

	LayoutInflater mInflater;
	ArrayList<ProductKey> mProductKeys;
	ExistingSubscribersProductKeyInfo mExistingSubscribersProductKeyInfo;
	IssuesGridRefreshView mRefreshView;
	/**
	 * True from a press on the refresh row until the gesture ends; only then can a pull count.
	 */
	boolean mRefreshViewTouched = false;
	boolean mReadyToRefresh = false;
	/**
	 * Set once a refresh fires; while true, onTouchEvent skips all pull handling until
	 * refreshComplete.
	 */
	boolean mRefreshingInProgress = false;
	/**
	 * Raw screen Y of the press that armed the pull.
	 */
	double mLastY;
	int mDeltaY;

	Listener mListener;


	ZalneviaApplication mApp;
	IssuesGridAdapter mAdapter;
	ManageIssuesGridAdapter mManageIssuesAdapter;

	public IssuesGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		mApp = (ZalneviaApplication)context.getApplicationContext();

	}

	@Override
	protected void onFinishInflate() {
		// The inflater is only set here, so rows and the refresh view can be built only after
		// inflation from a layout.
		mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Pull distance needed to trigger a refresh
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// For example, a height of 800 px gives a 200 px pull.
		mDeltaY = heightSize / 4;

	}

	protected void dummyFn(String fn) {
	}

	public void setListener(Listener l)
	{
		mListener = l;
	}

	public List<IssueItem> getIssues()
	{
		return mIssues;
	}
	
	protected IssuesGridRefreshView createRefreshButton() {
		IssuesGridRefreshView rl = (IssuesGridRefreshView)mInflater.inflate(R.layout.issues_grid_refresh, this, false);
		// The listener only arms the pull on the first press; returning false leaves the list free
		// to scroll.
		rl.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent  event) {
	        	if (event.getAction() == MotionEvent.ACTION_DOWN &&
	        			!mRefreshViewTouched && !mRefreshingInProgress)
	        	{
	        		mRefreshViewTouched = true;
	        		mReadyToRefresh = false;
	        		mLastY = event.getRawY();
	        	}
	            return false;
	        }
	    });
		
		return rl;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mRefreshingInProgress)
		{
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				// The distance is start Y minus current Y, so the finger must move up: a press at
				// 900 moved to 650 gives 250, past a 200 threshold.
				if (mRefreshViewTouched &&
						(int)(mLastY - ev.getRawY()) > mDeltaY )
				{
					if (mRefreshView.getState() != IssuesGridRefreshView.State.RELEASE)
						mRefreshView.prepareForRefresh();
					mReadyToRefresh = true;
				}
				else {
					// At exactly the threshold this branch disarms without resetting; the view
					// resets only when the pull falls strictly below it.
					mReadyToRefresh = false;
					if (mRefreshViewTouched &&
							(int)(mLastY - ev.getRawY()) < mDeltaY && 
							mRefreshView.getState() != IssuesGridRefreshView.State.IDLE )
						mRefreshView.reset();
				}
			}

			if (ev.getAction() == MotionEvent.ACTION_UP || 
					ev.getAction() == MotionEvent.ACTION_CANCEL) {
				if (mRefreshViewTouched)
				{
					if (mReadyToRefresh)
					{
						// The refresh fires only if the last move was past the threshold when the
						// finger lifted; cancel is treated like lift.
						mRefreshingInProgress = true;
						mRefreshView.triggerRefresh();
						mListener.moreIssuesRequested();
						
					}
				}
				// Every lift or cancel disarms, whether or not a refresh fired.
				mRefreshViewTouched = false;
				mReadyToRefresh = false;
			}
		}


		return super.onTouchEvent(ev);
	}

	/**
	 * Ends the blocking state set in onTouchEvent; without this call no later pull can trigger.
	 */
	public void refreshComplete() {
		mRefreshView.reset();
		mRefreshingInProgress = false;
		mReadyToRefresh = false;
		mRefreshViewTouched = false;
	}

	List<IssueItem> mIssues;
	
	public void setIssues(String publicationName, List<IssueItem> issues,
			boolean isSubscriptionActive, ArrayList<ProductKey> pkInfo, ExistingSubscribersProductKeyInfo existingSubscribersProductKeyInfo, boolean showRefreshButton,
			boolean update) {
		
		mProductKeys = pkInfo;
		mExistingSubscribersProductKeyInfo  = existingSubscribersProductKeyInfo;
		
		mIssues = issues;
		
		// Rows are ordered as one header row, then issues, then the refresh row.
		List<AdapterItemBase> content = new ArrayList<IssuesGrid.AdapterItemBase>();
		if (isSubscriptionActive) {
			content.add(new AdapterMessageItem(getResources()
					.getString(R.string.issues_grid_activity_loaded_issues_message)
					.replace("{0}", publicationName)));
		}
		else if (pkInfo.size() > 0 || existingSubscribersProductKeyInfo != null)
		{
			// With no product keys, existing-subscriber info alone adds no header row; pkInfo is
			// read here, so it must not be null when the subscription is inactive.
			if (pkInfo.size() > 0) {
				content.add(new AdapterSubscriptionItem());
			}
		}

		for (IssueItem item : issues)
			content.add(new AdapterIssueItem(item));
	
		// A new refresh view is made on every call, so any earlier refresh view no longer receives
		// the pull gesture.
		mRefreshView = createRefreshButton();
		
		if (showRefreshButton)
			content.add(new RefreshGridAdapterItem(mRefreshView));
		
		if (update)
		{
			// The update path needs an adapter from an earlier call without update.
			mAdapter.updateContent(content);
			mAdapter.notifyDataSetChanged();
		}
		else {
			mAdapter = new IssuesGridAdapter(content);
			setAdapter(mAdapter);
		}		
	}

	public IssuesGridItem findItemByProductId(String productId)
	{
		// Only rows on screen are child views, so an issue scrolled out of view yields null.
		int viewsCount = getChildCount();
		for (int i = 0; i < viewsCount; ++i)
		{
			View view = getChildAt(i);
			if (view instanceof IssuesGridItem)
			{
				IssuesGridItem item = (IssuesGridItem)view;
				if (item.containsProductKey(productId))
					return item;
			}
		}

		return null;
	}

	public boolean containsSubscription(String prodId) {
		
		if (mProductKeys == null || mProductKeys.size() == 0)
			return false;
		
		for (ProductKey pk : mProductKeys)
		{
			// Matching is exact and case-sensitive on the product identifier.
			if (pk.getProductIdentifier().equals(prodId))
				return true;
		}
		return false;
	}

	abstract class AdapterItemBase
	{
		public abstract View getView(ViewGroup parent, View convertView);
	}

	class AdapterMessageItem extends AdapterItemBase
	{
		String mText;
		public AdapterMessageItem(String text) {
			super();
			mText = text;
		}

		@Override
		public View getView(ViewGroup parent, View convertView) {
			TextView item;
			if (convertView != null)
				item = (TextView)convertView;
			else
			{
				item = (TextView)mInflater.inflate(R.layout.issues_grid_message_item, parent, false);
			}
			item.setText(mText);

			return item;
		}
	}
	
	class RefreshGridAdapterItem extends AdapterItemBase
	{
		RelativeLayout mRl;
		public RefreshGridAdapterItem(RelativeLayout rl) {
			super();
			mRl = rl;
		}
		
		@Override
		public View getView(ViewGroup parent, View convertView) {
			// Always returns the same view and ignores convertView, since the refresh row has its
			// own touch state.
			return mRl;
		}
	}

	class  AdapterSubscriptionItem extends AdapterItemBase
	{

		private ArrayList<ProductKey> mKeys; 
		@Override
		public View getView(ViewGroup parent, View convertView) {

			IssuesGridSubscriptionItem item;
			// Subscriptions and button handlers are set only when a view is inflated; a recycled
			// view keeps the ones bound at inflation.
			if (convertView == null)
			{
				item = (IssuesGridSubscriptionItem)mInflater.inflate(R.layout.subscription_view, parent, false);
				
				mKeys = new ArrayList<ProductKey>();
				for (int i = 0; i < mProductKeys.size(); i++) {
					String[] tokens = mProductKeys.get(i).getProductIdentifier().split("\\.");
					// Identifiers ending in a number are single issues, not subscriptions
					boolean singleIssue = tokens[tokens.length - 1].matches("^[0-9]*$");
					
					if (!singleIssue) {
						mKeys.add(mProductKeys.get(i));
						item.AddSubscription(new SubscriptionInfo(mProductKeys.get(i).getProductIdentifier(), mProductKeys.get(i).getProductDescription(), null, 33.33, null));
					}
					
				} 

				// The buy button shows whenever any product keys exist, even if all were filtered
				// out as single issues.
				if (mProductKeys != null && mProductKeys.size() > 0) {
					View buyButton = item.findViewById(R.id.buy_subscribe_btn);
					buyButton.setVisibility(View.VISIBLE);
					buyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mListener.issueSubscriptionRequest(mKeys);
						}
					});
				}
				
				// The existing-subscriber button also needs a logged-in user from the application.
				if (mExistingSubscribersProductKeyInfo != null && mApp.getLoggedInUserInfo() != null) {
					View existingSubscriptionButton = item.findViewById(R.id.existing_subscription_btn);
					existingSubscriptionButton.setVisibility(View.VISIBLE);
					existingSubscriptionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d("ExistingSubscribersActivation", "existingSubscriptionAccessRequest - onclick");
							mListener.existingSubscriptionAccessRequest(mExistingSubscribersProductKeyInfo);
						}
					});
				}
			}
			else {
				item = (IssuesGridSubscriptionItem)convertView;
			}

			return item;
		}

	}

	class AdapterIssueItem extends AdapterItemBase
	{
		IssueItem mIssueItem;

		public AdapterIssueItem(IssueItem item) {
			super();
			mIssueItem = item;
		}

		public IssueItem getIssueItem()
		{
			return mIssueItem;
		}

		@Override
		public View getView(ViewGroup parent, View convertView) {

			IssuesGridItem item;
			if (convertView != null)
				item = (IssuesGridItem)convertView;
			else
			{
				item = (IssuesGridItem)mInflater.inflate(R.layout.issues_grid_item, parent, false);
				item.addViews();
			}

			// Data, listener and tag are set on every call because a recycled view may hold
			// another issue.
			item.setItemData(mIssueItem);
			item.setIssuesGridListener(mListener);
			item.setTag(Integer.valueOf(mIssueItem.getIssueId()));
			// Registers the view under its issue id so download progress reaches whichever view
			// now shows that issue.
			mApp.downloadProgressDispatcher.registerItem(mIssueItem.getIssueId(), item);
			return item;
		}
	}

	/* このアダプターを作っている理由は、
	 *複数種類のアイテムを１つのリスト内で生成したい為です。
	 */
	private class IssuesGridAdapter extends BaseAdapter
	{
		List<AdapterItemBase> mAdapterItems;
		
		public IssuesGridAdapter(List<AdapterItemBase> items)
		{
			mAdapterItems = items;
		}
		
		public void updateContent(List<AdapterItemBase> items)
		{
			mAdapterItems = items;
		}

		@Override
		public int getCount() {
			return mAdapterItems != null ? mAdapterItems.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mAdapterItems != null &&
					mAdapterItems.size() > position ?
					mAdapterItems.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Each wrapper builds or rebinds its own view; the issue row then also gets a click
			// handler on its selection image.
			View view = mAdapterItems.get(position).getView(parent, convertView);
			
			Object object = mAdapterItems.get(position);
			if (object instanceof AdapterIssueItem)
			{
				ImageView imageView;
				
				imageView = (ImageView) view.findViewById(R.id.issue_select_image);
				if (imageView != null) {
					// The handler is replaced on each bind, so a recycled view reports the issue
					// it shows now.
					imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mListener.issueSelected(
									((AdapterIssueItem)object).getIssueItem());
						}
					});
				}
			}
			return view;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover the four values from getItemViewType so the list recycles views only into
			// rows of the same kind, which keeps the casts in each getView valid.
			return 4;
		}
		
		@Override
		public int getItemViewType(int position) {
			return mAdapterItems.get(position) instanceof AdapterSubscriptionItem ?
					0 : mAdapterItems.get(position) instanceof AdapterMessageItem ?
					1 : mAdapterItems.get(position) instanceof AdapterIssueItem ?
					2 : mAdapterItems.get(position) instanceof RefreshGridAdapterItem ?
					3 : -1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// No row is selectable by the list itself; interaction comes only from buttons and
			// images inside rows.
			return false;
		}
	}

	public void setIssuesMessage(String message)
	{
		List<AdapterItemBase> content = new ArrayList<IssuesGrid.AdapterItemBase>();

		content.add(new AdapterMessageItem(message));

		// Replaces any current adapter, so the message is the only row shown.
		mAdapter = new IssuesGridAdapter(content);
		
		setAdapter(mAdapter);
	}

	public void emptyGrid()
	{
		// Requires setIssues or setIssuesMessage to have created mAdapter first.
		List<AdapterItemBase> content = new ArrayList<IssuesGrid.AdapterItemBase>();
		mAdapter.updateContent(content);
		mAdapter.notifyDataSetChanged();
	}
	
	public void setManageIssues(List<ManageIssueItem> items)
	{
		// This refresh view is not placed in the manage list, so the pull gesture cannot start
		// there.
		mRefreshView = createRefreshButton();
		mManageIssuesAdapter = new ManageIssuesGridAdapter(items);
		setAdapter(mManageIssuesAdapter);
	}

	private class ManageIssuesGridAdapter extends BaseAdapter
	{


		private List<ManageIssueItem> mIssues;
		private LayoutInflater mInflater;

		public ManageIssuesGridAdapter(List<ManageIssueItem> issues)
		{
			mIssues = issues;
			mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void updateContent(List<ManageIssueItem> items)
		{
			mIssues = items;
		}
		
		@Override
		public int getCount() {
			return mIssues.size();
		}

		@Override
		public Object getItem(int i) {
			return mIssues.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			ManageIssuesGridItem item;
			if (convertView != null)
				item = (ManageIssuesGridItem)convertView;
			else
			{
				item = (ManageIssuesGridItem)mInflater.inflate(R.layout.manage_issues_grid_item, parent, false);
				item.addViews();
			}

			item.setItemData(mIssues.get(i));
			item.setIssuesGridListener(mListener);
			// As in issue rows, the view is registered under its issue id for download progress.
			mApp.downloadProgressDispatcher.registerItem(mIssues.get(i).getIssueId(), item);
			return item;
		}
	}

	public void emptyManageIssuesGrid() {
		// Requires setManageIssues to have created the manage adapter first.
		List<ManageIssueItem> items = new ArrayList<ManageIssueItem>();
		mManageIssuesAdapter.updateContent(items);
		mManageIssuesAdapter.notifyDataSetChanged();
	}
	


}
