package com.ixnovex.onlinedocumentviewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.ThreadPoolExecutor;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * What Android does for the app: start MainActivity from the launcher, or for a document link
 * when an address is given, then run the main looper through the lazy start; make the action bar
 * menu; press the back key.
 */
final class AppHost {
	private AppHost() {
	}

	static ActivityController<MainActivity> start(String documentUrl) {
		// This machine has no network; the host says so, and an ad request fails at once.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no address this is a launcher start; otherwise a VIEW intent carries the document
		// link as its data.
		Intent intent = documentUrl == null
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(documentUrl));
		// setClass names MainActivity explicitly, standing in for the resolution the launcher
		// would do.
		intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
	}

	/** Runs the main looper until no background task (the lazy start's) is left. */
	static void idle() {
		// Polls the shared AsyncTask pool until every submitted task has completed, sleeping 20 ms
		// each round so worker threads can progress; a task that never ends keeps this loop
		// running.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (pool.getTaskCount() != pool.getCompletedTaskCount());
		// One more drain runs the callbacks that the last finishing task posted to the main
		// thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The action bar menu, made and prepared as the action bar does. */
	static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Prepare runs after create, so visibility changes made in onPreparePanel show in the
		// returned menu.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	static void select(Activity activity, int itemId) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity).findItem(itemId));
		idle();
	}

	static void back(Activity activity) {
		// Sends down then up, the way a real key press delivers them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Taps the preference's row in the screen's list. */
	static void click(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		for (int position = 0; position < list.getAdapter().getCount(); position++) {
			// Rows are matched by identity against the Preference object, and getView with a null
			// convert view builds a fresh row for the click.
			if (list.getAdapter().getItem(position) == activity.findPreference(key)) {
				list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
			}
		}
		idle();
	}

	/** The texts a view shows, each in brackets, list rows and web content included. */
	static String texts(View view) {
		if (view instanceof TextView) {
			// TextViews are checked before visibility, so a hidden TextView still counts, while an
			// empty one adds nothing.
			return ((TextView) view).getText().length() > 0 ? "[" + ((TextView) view).getText() + "] " : "";
		}
		StringBuilder texts = new StringBuilder();
		// Lists are read through their adapters, so rows that are not laid out yet are still
		// included.
		if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
			ListAdapter adapter = ((AbsListView) view).getAdapter();
			for (int position = 0; position < adapter.getCount(); position++) {
				texts.append(texts(adapter.getView(position, null, (ViewGroup) view)));
			}
		} else if (view instanceof WebView) {
			// A WebView contributes the data of its last loadData call, not its URL.
			texts.append(shadowOf((WebView) view).getLastLoadData() != null ? "[" + shadowOf((WebView) view).getLastLoadData().data + "] " : "");
		} else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			// Children are reached only when their container is visible, so a hidden group drops
			// its whole subtree.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}
}
