/*
 * Lists purchasable products for one issue and starts a billing purchase for the row the user
 * picks. onCreate reads the issue id and an optional single product key. When BillingService
 * reports subscription support, it also reads a list of subscription keys, gathering everything
 * into mAllProductKeys in that order. Each row's buy button passes its position to
 * itemPurchaseClick, which maps it back to a key and a purchase type, requests the purchase and
 * closes. The BillingService is created here with this activity as its context and is unbound in
 * onDestroy.
 */
package com.zalnevia.activities.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.base.ProductKey;
import com.zalnevia.billing.BillingService;

import java.util.ArrayList;
import java.util.List;

public class PurchaseDialog extends Activity {

	BillingService mBillingService;
	List<ProductKey> mAllProductKeys;
	/**
	 * True when the intent carried a product key. That key then sits at index 0 of
	 * mAllProductKeys, which itemPurchaseClick relies on to tell a single purchase from a
	 * subscription.
	 */
	boolean mHasProductIdentifier;
	int mIssueId;
	TextView mErrorMessage;
	ListView mProductsList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_purchase);
		
		View close = findViewById(R.id.close);
		
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mErrorMessage = (TextView)findViewById(R.id.dialog_message);
		
		Intent i = getIntent();
		// An absent "issueId" extra reads as 0, the value treated as missing.
		mIssueId = i.getIntExtra("issueId", 0);
		if (mIssueId == 0)
			finish();
		
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		
		mAllProductKeys = new ArrayList<ProductKey>();
		ProductKey productKey = (ProductKey)i.getParcelableExtra("productKey");
		if (productKey == null)
			mHasProductIdentifier = false;
		else
		{
			mHasProductIdentifier = true;
			mAllProductKeys.add(productKey);
		}
		
		// Subscription keys are added only when BillingService reports "subs" support, and always
		// after the single product key if there is one.
		if (mBillingService.checkBillingSupported("subs")) {
			//Check if subscriptions are available on this app/market
			ArrayList<ProductKey> subscriptionKeys = i.getParcelableArrayListExtra("subscriptionKeys");
			if (subscriptionKeys != null && subscriptionKeys.size() > 0)
				mAllProductKeys.addAll(subscriptionKeys);
		}
		if (mAllProductKeys.size() == 0)
			finish();
	
		ListView productsList = (ListView)findViewById(R.id.products_list);
		TextView bundleTitle = (TextView)findViewById(R.id.bundle_title);
		bundleTitle.setText(R.string.buy_issue_bundle_title);
		
    	// With no logged-in user, the product list and its title are hidden and the
    	// must-be-logged-in message is shown instead.
    	if (((ZalneviaApplication)this.getApplication()).getLoggedInUserInfo() == null) {
			//User isn't logged in. Hide bundle options and show a message instead
        	findViewById(R.id.bundle_options_title).setVisibility(View.GONE);
    		productsList.setVisibility(View.GONE);
    		
    		String msg = getResources().getString(R.string.must_be_logged_in);
    		showError(msg);
    	}
    	else {
    		ProductAdapter adapter = new ProductAdapter(mAllProductKeys);
    		productsList.setAdapter(adapter);
    	}
	}
	
	protected void itemPurchaseClick(int position) {
		// The issue id travels as the purchase payload, so 42 becomes "42". Position 0 is bought
		// as "inapp" only when a single product key came first. With one product and two
		// subscriptions, positions 1 and 2 use "subs"; without a product key, every position uses
		// "subs".
		String payload = Integer.toString(mIssueId);
		ProductKey pk = mAllProductKeys.get(position);
		mBillingService.requestPurchase(pk.getProductIdentifier(), (mHasProductIdentifier && position == 0)? "inapp" : "subs", payload);
		finish();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBillingService.unbind();
	}
	
	protected void showError(String errorMsg) {
		// Null or empty text hides the message view rather than showing an empty box.
		if (TextUtils.isEmpty(errorMsg))
			mErrorMessage.setVisibility(View.GONE);
		else
		{
			mErrorMessage.setText(errorMsg);
			mErrorMessage.setVisibility(View.VISIBLE);
		}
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
    
	private class ProductAdapter extends BaseAdapter {

		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		List<ProductKey> mPkList;
		
		public ProductAdapter(List<ProductKey> productKeys) {
			// Keeps the list reference it is given, so position n here is the same index
			// itemPurchaseClick reads from mAllProductKeys.
			mPkList = productKeys;
		}
		
		@Override
		public int getCount() {
			return mPkList.size();
		}

		@Override
		public Object getItem(int position) {
			return mPkList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ProductKey pk = mPkList.get(position);
			ViewGroup item = (ViewGroup)mInflater.inflate(R.layout.product_item, parent, false);		
			TextView label = (TextView)item.findViewById(R.id.productLabel);
			label.setText(pk.getProductDescription());
			
            View button = item.findViewById(R.id.buy_product_button);
            // The final position captured here is what the click reports back to the activity.
            button.setOnClickListener(new OnClickListener() {
            	
            	@Override
            	public void onClick(View v) {
            		itemPurchaseClick(position);
            	}
            });
			
			return item;
		}
	}
}
