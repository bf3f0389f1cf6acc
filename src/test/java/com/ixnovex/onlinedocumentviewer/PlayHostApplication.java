/*
 * Builds, before the app's own start runs, the billing service object that the app's binding will
 * reach through Robolectric's shadow. It keeps that object so tests can fetch the same instance
 * through getPlayBilling and seed owned items.
 */
package com.ixnovex.onlinedocumentviewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.webkit.CookieSyncManager;

import com.android.vending.billing.InAppBillingServiceStandIn;

/**
 * The host's part: Google Play answers the app's billing bind intent with the stand-in service,
 * before MyApplication binds it; and, as Android 4's WebView did, the cookie sync manager exists.
 */
public class PlayHostApplication extends MyApplication {
	private InAppBillingServiceStandIn mPlayBilling;

	@Override
	public void onCreate() {
		mPlayBilling = new InAppBillingServiceStandIn(this);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind.setPackage("com.android.vending");
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), mPlayBilling);
		CookieSyncManager.createInstance(this);
		super.onCreate();
	}

	public InAppBillingServiceStandIn getPlayBilling() {
		return mPlayBilling;
	}
}
