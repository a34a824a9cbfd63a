/*
 * Base class for screens that follow billing results. Subclasses implement the on… callbacks.
 * ResponseHandler calls them only through the package-private post methods, which wrap each call
 * in a Runnable on the handler given at construction. The callbacks therefore run on that
 * handler's thread in posting order. Arguments are captured when posted and delivered later, even
 * if the observer has been unregistered in between.
 */
package com.zalnevia.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives billing results. ResponseHandler calls the post methods, and every callback runs on the
 * observer's handler. The activity is not needed: the market has no buy page to start.
 */
public abstract class PurchaseObserver {

	/**
	 * Every post method uses it without a check, so it must not be null.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void postBillingSupported(final boolean supported, final String type) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onBillingSupported(supported, type);
			}
		});
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}
}
