/*
 * Resumes or pauses WebViews, either a single view or every WebView found by walking a view
 * hierarchy. The WebView overloads call WebView's lifecycle and timer methods by reflection and
 * toggle cookie syncing; the ViewGroup overloads only walk the tree and pass each WebView they
 * find to them.
 */
package com.ixnovex.common.utils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

public class WebViewHelper {

	public static void onResume(WebView wv) {
		if (wv != null) {
			// The steps run in order inside one try, so if one call throws, the later steps for
			// this view are skipped and the error is only printed.
			try {
				Class.forName("android.webkit.WebView")
						.getMethod("onResume", (Class[]) null)
						.invoke(wv, (Object[]) null);
				Class.forName("android.webkit.WebView")
						.getMethod("resumeTimers", (Class[]) null)
						.invoke(wv, (Object[]) null);
				CookieSyncManager.getInstance().startSync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void onPause(WebView wv) {
		if (wv != null) {
			try {
				Class.forName("android.webkit.WebView")
						.getMethod("onPause", (Class[]) null)
						.invoke(wv, (Object[]) null);
				// On Android, pauseTimers is process-wide, so pausing any one WebView here also
				// stops JavaScript timers in every other WebView.
				Class.forName("android.webkit.WebView")
						.getMethod("pauseTimers", (Class[]) null)
						.invoke(wv, (Object[]) null);
				CookieSyncManager.getInstance().stopSync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void onResume(ViewGroup vg) {
		if (vg == null)
			return;
		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			// WebView is itself a ViewGroup, so it must be tested first; otherwise the walk would
			// descend into its children instead of resuming or pausing it.
			if (v instanceof WebView) {
				onResume((WebView)v);
			}
			else if (v instanceof ViewGroup) {
				onResume((ViewGroup)v);
			}
		}
	}

	public static void onPause(ViewGroup vg) {
		if (vg == null)
			return;

		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			if (v instanceof WebView) {
				onPause((WebView)v);
			}
			else if (v instanceof ViewGroup) {
				onPause((ViewGroup)v);
			}
		}
	}
	
}
