/*
 * Stand-in for Google Play's in-app billing service. It answers unpaid: nothing is owned unless a
 * test's own call to addOwnedItem says so; a buy intent leads to Play's purchase screen for the
 * asked item, where nothing is bought; consuming removes an owned item.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	/** Owned items: purchase token to SKU. */
	private final Map<String, String> mOwned = new LinkedHashMap<String, String>();

	public InAppBillingServiceStandIn(Context context) {
		mContext = context;
	}

	public synchronized void addOwnedItem(String sku, String purchaseToken) {
		mOwned.put(purchaseToken, sku);
	}

	/**
	 * Always answers OK, even for an item already owned, unlike Play, which returns an error code
	 * in that case.
	 */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE");
		purchase.setPackage("com.android.vending");
		purchase.putExtra("packageName", packageName);
		purchase.putExtra("sku", sku);
		purchase.putExtra("type", type);
		purchase.putExtra("developerPayload", developerPayload);
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		result.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(mContext, 0, purchase, PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	/**
	 * Ignores type and continuationToken and gives no INAPP_DATA_SIGNATURE_LIST, unlike Play,
	 * which filters by type, pages long lists and signs each purchase.
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> purchaseData = new ArrayList<String>();
		for (Map.Entry<String, String> owned : mOwned.entrySet()) {
			skus.add(owned.getValue());
			purchaseData.add("{\"productId\":" + JSONObject.quote(owned.getValue())
					+ ",\"purchaseToken\":" + JSONObject.quote(owned.getKey()) + "}");
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}
}
