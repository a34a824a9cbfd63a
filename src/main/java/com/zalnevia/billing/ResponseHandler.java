/*
 * Keeps one static observer list for the whole process and fans each billing event out to it.
 * checkBillingSupportedResponse and responseCodeReceived reach only observers. purchaseResponse
 * reaches observers and then the application, and paymentError reaches only the application.
 * Observer calls are posted to their handlers, so they run after the current method returns.
 */
package com.zalnevia.billing;

import com.zalnevia.ZalneviaApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands billing results to the registered observers, on their handlers, and to the application's
 * payment listener. Called on the main thread.
 */
public class ResponseHandler {

	/**
	 * A plain ArrayList with no locking; the main-thread rule keeps register, unregister and the
	 * loops from overlapping. Observers are only posted to, so one that unregisters inside its
	 * callback does not change the list during a loop.
	 */
	private static final List<PurchaseObserver> sObservers = new ArrayList<PurchaseObserver>();

	/**
	 * Registering an observer twice keeps one entry.
	 */
	public static void register(PurchaseObserver observer) {
		if (!sObservers.contains(observer)) {
			sObservers.add(observer);
		}
	}

	public static void unregister(PurchaseObserver observer) {
		sObservers.remove(observer);
	}

	static void checkBillingSupportedResponse(boolean supported, String type) {
		for (PurchaseObserver observer : sObservers) {
			observer.postBillingSupported(supported, type);
		}
	}

	static void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		for (PurchaseObserver observer : sObservers) {
			observer.postRequestPurchaseResponse(request, responseCode);
		}
	}

	static void purchaseResponse(ZalneviaApplication app, Consts.PurchaseState purchaseState, String productId,
			String orderId, long purchaseTime, String developerPayload) {
		for (PurchaseObserver observer : sObservers) {
			// Quantity is always 1, and the order id is not passed to observers. The application
			// gets it below, synchronously, before any observer callback runs.
			observer.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
		}
		app.onPurchaseResponse(purchaseState, productId, orderId, purchaseTime, developerPayload);
	}

	static void paymentError(ZalneviaApplication app, String errorCode) {
		app.onPaymentError(errorCode);
	}
}
