/*
 * Shows a dialog that lists purchasable products and starts a subscription purchase when a row is
 * tapped. newInstance stores the product keys in the fragment arguments, onCreate reads them back
 * into mProductKeys, and onCreateDialog builds the list with ProductKeyAdapter. The billing
 * service is passed only through the constructor. A fragment that the system rebuilds through the
 * no-argument constructor still lists the products but ignores taps.
 */
package com.zalnevia.activities.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.base.ProductKey;
import com.zalnevia.billing.BillingService;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionDialogFragment extends DialogFragment {

	/**
	 * Use this factory, because onCreate expects the "product_keys" argument that it sets.
	 */
	public static SubscriptionDialogFragment newInstance(ArrayList<ProductKey> productKeys, BillingService billingService){
		SubscriptionDialogFragment sdf = new SubscriptionDialogFragment(billingService);
		
		Bundle args = new Bundle();
		args.putParcelableArrayList("product_keys", productKeys);
		
		sdf.setArguments(args);
		return sdf;
	}
	
	
	public SubscriptionDialogFragment(BillingService billingService){
		mBillinService = billingService;
	}

	/** Used when the fragment manager restores the dialog, e.g. after a rotation. */
	public SubscriptionDialogFragment(){
		this(null);
	}
	
	private ArrayList<ProductKey> mProductKeys;
	/**
	 * Kept only in this field and not in the arguments, so it is null after the system recreates
	 * the fragment; row clicks check for that.
	 */
	private final BillingService mBillinService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mProductKeys = args.getParcelableArrayList("product_keys");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.subscription_list, null);

		ListView listView = (ListView) dialogView.findViewById(R.id.subscription_list);
		// Resource id 0 is passed because getView inflates its own row layout instead of letting
		// ArrayAdapter pick one.
		ProductKeyAdapter adapter = new ProductKeyAdapter(getActivity().getApplicationContext(), 0, mProductKeys);
		listView.setAdapter(adapter);
		
		dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SubscriptionDialogFragment.this.dismiss();
			}
		});

		Dialog dialog = new Dialog(getActivity(), R.style.dialog_subscription);
		dialog.setContentView(dialogView);

		return dialog;
	}
	
	private class ProductKeyAdapter extends ArrayAdapter<ProductKey> {

		private ArrayList<ProductKey> mProductKeys;
		private LayoutInflater mInflater;
		
		public ProductKeyAdapter(Context context, int textViewResourceId, List<ProductKey> objects) {
			super(context, textViewResourceId, objects);
			// The cast needs the list to be an ArrayList; the fragment passes mProductKeys, which
			// is one.
			mProductKeys = (ArrayList<ProductKey>) objects;
			mInflater = getActivity().getLayoutInflater();
		}
		
		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			// TODO: use convertView for performance
			final View view = mInflater.inflate(R.layout.subscription_list_item, null);
			
			// Captured as final so the click listener below keeps the identifier of this row's
			// product.
			final String productId = mProductKeys.get(position).getProductIdentifier();
			
			TextView textView = (TextView) view.findViewById(R.id.subscription_name);
			textView.setText(mProductKeys.get(position).getProductDescription());
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( mBillinService != null ){
						// Starts a purchase of type "subs" for the tapped product; with no billing
						// service the tap does nothing.
						mBillinService.requestPurchase(productId, "subs", null);
					}
				}
			});
			
			return view;
		}
	}
	
}
