/*
 * IAPHelperTest shows the order of calls: one onIAP_sku_purchased for each owned item, then a
 * single onIAP_Changed.
 */
package com.ixnovex.common.interfaces;

/**
 * Told by IAPHelper when the owned in-app products change.
 */
public interface IAPOnChangeListener {
	void onIAP_Changed();

	/**
	 * Returns true to ask IAPHelper to consume the item.
	 */
	boolean onIAP_sku_purchased(String sku, String purchaseToken);
}
