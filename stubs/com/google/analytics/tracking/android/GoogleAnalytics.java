/*
 * Stand-in for Google Analytics v2's GoogleAnalytics, which no registry serves: it only keeps the
 * app's opt-out, which the stand-in Tracker honours.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics sInstance = new GoogleAnalytics();
	private volatile boolean mAppOptOut = false;

	/**
	 * The context is ignored here; the library builds its instance from it.
	 */
	public static GoogleAnalytics getInstance(Context context) {
		return sInstance;
	}

	public void setAppOptOut(boolean optOut) {
		mAppOptOut = optOut;
	}

	boolean getAppOptOut() {
		return mAppOptOut;
	}
}
