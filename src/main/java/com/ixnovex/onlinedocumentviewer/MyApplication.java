/*
 * Holds app-wide setup. A static block configures HoloEverywhere and maps each theme combination
 * to a style before any activity loads. onCreate applies the saved theme and creates the billing
 * helper that activities reach through getInAppBillingService, and doLazyCreate applies the
 * analytics opt-out once.
 */
package com.ixnovex.onlinedocumentviewer;

import android.os.Build;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.ixnovex.common.utils.IAPHelper;

import org.holoeverywhere.HoloEverywhere;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Application;

public class MyApplication extends Application {
	private final static String PACKAGE = MyApplication.class.getPackage().getName();
	static {
		HoloEverywhere.DEBUG = false; // The library's debug option is kept off
		HoloEverywhere.PREFERENCE_IMPL = HoloEverywhere.PreferenceImpl.JSON;
		LayoutInflater.registerPackage(PACKAGE + ".widget");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ThemeManager.modify(ThemeManager.FULLSCREEN);
		}
		ThemeManager.map(ThemeManager.DARK, R.style.Holo_IxnoVex_Theme);
		ThemeManager.map(ThemeManager.LIGHT, R.style.Holo_IxnoVex_Theme_Light);
		ThemeManager.map(ThemeManager.MIXED, R.style.Holo_IxnoVex_Theme_Light_DarkActionBar);
		// Each base theme, alone or combined with FULLSCREEN, is mapped to its own style.
		ThemeManager.map(ThemeManager.DARK | ThemeManager.FULLSCREEN, R.style.Holo_IxnoVex_Theme_Fullscreen);
		ThemeManager.map(ThemeManager.LIGHT | ThemeManager.FULLSCREEN, R.style.Holo_IxnoVex_Theme_Light_Fullscreen);
		ThemeManager.map(ThemeManager.MIXED | ThemeManager.FULLSCREEN, R.style.Holo_IxnoVex_Theme_Light_DarkActionBar_Fullscreen);
	}

	private IAPHelper mIAPHelper = null;
	private boolean mLazyCreatedFlag = false;

	@Override
	public void onCreate() {
		super.onCreate();
		SettingsActivity.setupTheme(this);

		// getInAppBillingService returns null until this line has run.
		mIAPHelper = new IAPHelper(this, null); // Billing service setup
	}

	public void doLazyCreate() {
		// The flag makes repeat calls do nothing, so the usage statistics setting is read only on
		// the first call; opting out is the inverse of that setting.
		if (mLazyCreatedFlag == false) {
			mLazyCreatedFlag = true;

			GoogleAnalytics.getInstance(this).setAppOptOut(SettingsActivity.isUsageStatsCollectionEnabled(this) ? false : true);
		}
	}

	@Override
	public void onTerminate() {
		if (mIAPHelper != null) {
			mIAPHelper.onTerminate();
		}
		super.onTerminate();
	}

	public IAPHelper getInAppBillingService() {
		return mIAPHelper;
	}
}
