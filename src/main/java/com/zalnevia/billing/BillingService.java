/*
 * Starts market purchases and reports their outcome to the billing observers and the application.
 * requestPurchase wraps the arguments in a RequestPurchase and runs a PurchaseTask. In the
 * background the task fetches a nonce from the server, asks the market with it, and sends a paid
 * answer to the server for validation. onPostExecute then picks one result and hands it to
 * ResponseHandler on the main thread.
 */
package com.zalnevia.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.vending.billing.MarketBillingService;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.rest.ZalneviaServer;

/**
 * Talks to the market billing service. A purchase gets a nonce from the server, asks the market,
 * and a paid answer is reported as PURCHASED only after the server has validated it; the server
 * alone records the entitlement.
 */
public class BillingService {

	private static final String TAG = BillingService.class.getSimpleName();

	/**
	 * Set by setContext and cleared by unbind; requestPurchase reads it, so a purchase can only be
	 * started between those two calls.
	 */
	private Context mContext;

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Answers at once, and also tells the observers through onBillingSupported.
	 */
	public boolean checkBillingSupported(String itemType) {
		boolean supported = MarketBillingService.isBillingSupported(itemType);
		ResponseHandler.checkBillingSupportedResponse(supported, itemType);
		return supported;
	}

	/**
	 * Starts the purchase in the background; the results come through ResponseHandler.
	 * 
	 * @param itemType "inapp" or "subs"
	 */
	public boolean requestPurchase(String productId, String itemType, String developerPayload) {
		// The task holds the application, so it no longer depends on this service once started,
		// and the application class must be a ZalneviaApplication. The true return only means the
		// task was started, not that anything was bought.
		RequestPurchase request = new RequestPurchase(productId, itemType, developerPayload);
		new PurchaseTask(request, (ZalneviaApplication) mContext.getApplicationContext()).execute();
		return true;
	}

	/**
	 * A running purchase still finishes and reports.
	 */
	public void unbind() {
		mContext = null;
	}

	public static class RequestPurchase {
		public String mProductId;
		public String mItemType;
		public String mDeveloperPayload;

		public RequestPurchase(String productId, String itemType, String developerPayload) {
			mProductId = productId;
			mItemType = itemType;
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions {
	}

	public interface PaymentErrorListener {
		void onPaymentError(String errorCode);

		void onPurchaseResponse(Consts.PurchaseState purchaseState, String productId, String orderId,
				long purchaseTime, String developerPayload);
	}

	/**
	 * Without a nonce the market is not asked and the observers get RESULT_SERVICE_UNAVAILABLE. An
	 * unpaid answer is RESULT_USER_CANCELED and CANCELED. A paid answer the server refuses is a
	 * payment error and no purchase.
	 */
	private static class PurchaseTask extends AsyncTask<Void, Void, Void> {

		private final RequestPurchase mRequest;
		private final ZalneviaApplication mApp;
		private MarketBillingService.Purchase mPurchase;
		private ZalneviaServer.ZalneviaException mValidationError;

		PurchaseTask(RequestPurchase request, ZalneviaApplication app) {
			mRequest = request;
			mApp = app;
		}

		@Override
		protected Void doInBackground(Void... params) {
			ZalneviaServer server = ZalneviaServer.getInstance(mApp);
			String nonce;
			try {
				nonce = server.getNonce();
			} catch (ZalneviaServer.ZalneviaException e) {
				Log.e(TAG, "Nonce not received: " + e.getErrorCode() + " " + e.getErrorMessage());
				// Returning with mPurchase still null is what onPostExecute reads as an
				// unavailable service.
				return null;
			}
			mPurchase = MarketBillingService.requestPurchase(mApp.getPackageName(), mRequest.mProductId,
					mRequest.mItemType, mRequest.mDeveloperPayload, nonce);
			// State 0 is the only one treated as paid. Only then is the signed data sent to the
			// server; any other state skips validation.
			if (mPurchase.purchaseState == 0) {
				try {
					server.validatePurchase(mPurchase.signature, mPurchase.signedData);
				} catch (ZalneviaServer.ZalneviaException e) {
					Log.e(TAG, "Purchase not validated: " + e.getErrorCode() + " " + e.getErrorMessage());
					// Kept for onPostExecute, which runs on the main thread and turns it into the
					// reported error.
					mValidationError = e;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Branch order matters: a missing purchase is checked first, then a refused
			// validation, so a paid answer reaches PURCHASED only with no validation error. In
			// every branch the response code goes to the observers before the state change or
			// payment error.
			if (mPurchase == null) {
				ResponseHandler.responseCodeReceived(mRequest, Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			} else if (mValidationError != null) {
				ResponseHandler.responseCodeReceived(mRequest, Consts.ResponseCode.RESULT_ERROR);
				// The server's numeric error code is passed on as its decimal string.
				ResponseHandler.paymentError(mApp, Integer.toString(mValidationError.getErrorCode()));
			} else if (mPurchase.purchaseState == 0) {
				ResponseHandler.responseCodeReceived(mRequest, Consts.ResponseCode.RESULT_OK);
				ResponseHandler.purchaseResponse(mApp, Consts.PurchaseState.PURCHASED, mRequest.mProductId,
						mPurchase.orderId, mPurchase.purchaseTime, mRequest.mDeveloperPayload);
			} else {
				ResponseHandler.responseCodeReceived(mRequest, Consts.ResponseCode.RESULT_USER_CANCELED);
				ResponseHandler.purchaseResponse(mApp, Consts.PurchaseState.CANCELED, mRequest.mProductId,
						mPurchase.orderId, mPurchase.purchaseTime, mRequest.mDeveloperPayload);
			}
		}
	}
}
