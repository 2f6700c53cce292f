/*
 * Stand-in for the Google Play in-app billing service. The real service runs inside the Play Store
 * app, which can't be had here, so IabHelper calls this plain class instead of binding to it.
 * It answers unpaid: a purchase ends as cancelled by the user and nothing is owned. Only a test
 * sets paid, and then a purchase is made and owned until it is consumed.
 */
package com.android.vending.billing;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ERROR = 6;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Extras of the purchase result: the response code, the purchase JSON and its signature. */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/** Whether the user pays for a purchase. False (the default) cancels every purchase. */
	public static boolean paid = false;

	/** Owned purchases: package name → sku → purchase JSON. */
	private static final Map<String, Map<String, String>> owned = new HashMap<String, Map<String, String>>();

	public static synchronized int isBillingSupported(String packageName) {
		return RESULT_OK;
	}

	/**
	 * The purchase screen: returns the data its activity would hand back. A paid purchase is owned
	 * from then on. Nothing here holds the store's signing key, so the signature is empty.
	 */
	public static synchronized Intent purchase(String packageName, String sku, String developerPayload) {
		Intent data = new Intent();
		Map<String, String> items = items(packageName);
		if (items.containsKey(sku)) {
			data.putExtra(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
		} else if (!paid) {
			data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
		} else {
			try {
				JSONObject purchase = new JSONObject();
				purchase.put("orderId", UUID.randomUUID().toString());
				purchase.put("packageName", packageName);
				purchase.put("productId", sku);
				purchase.put("purchaseTime", System.currentTimeMillis());
				purchase.put("purchaseState", 0);
				purchase.put("developerPayload", developerPayload);
				purchase.put("purchaseToken", UUID.randomUUID().toString());
				items.put(sku, purchase.toString());
				data.putExtra(RESPONSE_CODE, RESULT_OK);
				data.putExtra(INAPP_PURCHASE_DATA, purchase.toString());
				data.putExtra(INAPP_DATA_SIGNATURE, "");
			} catch (JSONException e) {
				data.putExtra(RESPONSE_CODE, RESULT_ERROR);
			}
		}
		return data;
	}

	/** The purchase JSON of each item the package owns. */
	public static synchronized List<String> getPurchases(String packageName) {
		return new ArrayList<String>(items(packageName).values());
	}

	/** Ends the ownership of the purchase with this token, so its item can be bought again. */
	public static synchronized int consumePurchase(String packageName, String purchaseToken) {
		Iterator<String> it = items(packageName).values().iterator();
		while (it.hasNext()) {
			try {
				if (new JSONObject(it.next()).getString("purchaseToken").equals(purchaseToken)) {
					it.remove();
					return RESULT_OK;
				}
			} catch (JSONException e) {
				return RESULT_ERROR;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Map<String, String> items(String packageName) {
		Map<String, String> items = owned.get(packageName);
		if (items == null) {
			items = new HashMap<String, String>();
			owned.put(packageName, items);
		}
		return items;
	}
}
