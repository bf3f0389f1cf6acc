/*
 * Stand-in for Google Analytics v2's Tracker, which no registry serves: each view it is sent is
 * written to the log instead of to Google's servers, and nothing while the app has opted out.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	static final String TAG = "GAV2";

	public void sendView(String appScreen) {
		// A null context works only because this stub ignores it.
		if (!GoogleAnalytics.getInstance(null).getAppOptOut()) {
			Log.i(TAG, "view " + appScreen);
		}
	}
}
