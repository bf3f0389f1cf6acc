/*
 * Stand-in for Google Analytics v2's EasyTracker, which no registry serves: it hands out the one
 * stand-in Tracker and logs each activity's start and stop, unless the app has opted out.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();
	private Context mContext;

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public static Tracker getTracker() {
		return sTracker;
	}

	public void setContext(Context context) {
		mContext = context.getApplicationContext();
	}

	public void activityStart(Activity activity) {
		setContext(activity);
		if (!GoogleAnalytics.getInstance(mContext).getAppOptOut()) {
			Log.i(Tracker.TAG, "start " + activity.getClass().getName());
		}
	}

	public void activityStop(Activity activity) {
		// mContext is null if no start came first, but this stub's getInstance ignores it.
		if (!GoogleAnalytics.getInstance(mContext).getAppOptOut()) {
			Log.i(Tracker.TAG, "stop " + activity.getClass().getName());
		}
	}
}
