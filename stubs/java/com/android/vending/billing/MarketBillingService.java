/*
 * Stand-in for the market (store) in-app billing service that com.zalnevia.billing talks to. The
 * real service is not available. This one answers every purchase unpaid, unless a test called
 * payNextPurchase() before: then only the next purchase comes back paid.
 */
package com.android.vending.billing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService {

	public static class Purchase {
		/** 0 = purchased (paid), 1 = canceled (not paid). */
		public int purchaseState;
		public String orderId;
		public long purchaseTime;
		/** {"nonce":...,"orders":[{orderId, packageName, productId, purchaseTime, purchaseState, developerPayload}]} */
		public String signedData;
		/** Base64 of the SHA-256 of the UTF-8 signed data. */
		public String signature;
	}

	private static boolean sPayNext = false;

	public static boolean isBillingSupported(String itemType) {
		return "inapp".equals(itemType) || "subs".equals(itemType);
	}

	/**
	 * Makes only the next purchase come back paid. Only tests call it.
	 */
	public static synchronized void payNextPurchase() {
		sPayNext = true;
	}

	public static Purchase requestPurchase(String packageName, String productId, String itemType,
			String developerPayload, String nonce) {
		Purchase purchase = new Purchase();
		synchronized (MarketBillingService.class) {
			purchase.purchaseState = sPayNext ? 0 : 1;
			sPayNext = false;
		}
		purchase.orderId = UUID.randomUUID().toString();
		purchase.purchaseTime = System.currentTimeMillis();
		try {
			JSONObject order = new JSONObject();
			order.put("orderId", purchase.orderId);
			order.put("packageName", packageName);
			order.put("productId", productId);
			order.put("purchaseTime", purchase.purchaseTime);
			order.put("purchaseState", purchase.purchaseState);
			order.put("developerPayload", developerPayload == null ? "" : developerPayload);
			JSONObject data = new JSONObject();
			data.put("nonce", nonce);
			data.put("orders", new JSONArray().put(order));
			purchase.signedData = data.toString();
			// A bare SHA-256 digest with no key stands in for the signature, whereas the store
			// signs the data with its RSA key (SHA1withRSA) for the app to check with the matching
			// public key.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchase.signedData.getBytes(StandardCharsets.UTF_8));
			purchase.signature = Base64.getEncoder().encodeToString(digest);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return purchase;
	}
}
