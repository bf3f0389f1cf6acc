/*
 * Drives the app from the console as a person would. start opens the first main screen, then for
 * each label it taps, lets queued work run, follows the screens opened or closed, and prints the
 * new state. mScreens plays Android's back stack with the top screen at its head, and every helper
 * acts on that top. show refreshes mMenu, which tap then reads, so show must run between taps.
 */
package com.ixnovex.onlinedocumentviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under its Android host, run by the README's start command and not by the tests.
 * -Durl=<document address> opens a document as a link from another app does; -Dtap="A;B" then
 * presses, one after the other, what the screen shows under those words (a menu item, a dialog's
 * button or list item, a preference, a button, "Up", or "back" for the back key).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * Controllers with the newest at the head, since push and peek work there; empty once the
	 * app's last screen has closed.
	 */
	private final Deque<ActivityController<? extends Activity>> mScreens = new ArrayDeque<ActivityController<? extends Activity>>();
	private RoboMenu mMenu;
	/**
	 * How many toasts show has already reported; it is compared with the shadow's count to tell
	 * whether new ones appeared.
	 */
	private int mToasts;

	@Test
	public void start() {
		mScreens.push(AppHost.start(System.getProperty("url")));
		show();
		// Without -Dtap the split gives one empty label, which the blank check skips; taps also
		// stop once no screen is left.
		for (String label : System.getProperty("tap", "").split(";")) {
			if (!label.trim().isEmpty() && !mScreens.isEmpty()) {
				System.out.println("> " + label.trim());
				tap(label.trim());
				AppHost.idle();
				follow();
				show();
			}
		}
	}

	private Activity top() {
		return mScreens.peek().get();
	}

	private void tap(String label) {
		Dialog dialog = dialog();
		// While a dialog shows, back goes to it as a key down and up pair rather than to the
		// screen beneath.
		if (dialog != null && label.equals("back")) {
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			return;
		}
		// A label the dialog does not show falls through to the screen's own controls.
		if (dialog != null && click(dialog.getWindow().getDecorView(), label)) {
			return;
		}
		if (label.equals("back")) {
			AppHost.back(top());
		} else if (label.equals("Up")) {
			top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		} else if (mMenu != null && menuItem(label) != null) {
			top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(label));
		} else if (!click(top().getWindow().getDecorView(), label)) {
			System.out.println("Nothing shows " + label);
		}
	}

	/** The dialog that shows over the top screen, if any. */
	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		Context context = dialog == null ? null : dialog.getContext();
		// Unwraps the dialog's context layer by layer until it reaches the top screen or something
		// that is not a wrapper.
		while (context instanceof ContextWrapper && context != top()) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		// A null dialog gives a null context, so the check fails before isShowing is reached; a
		// dialog owned by a screen now below the top also gives null.
		return context == top() && dialog.isShowing() ? dialog : null;
	}

	private android.view.MenuItem menuItem(String title) {
		for (int i = 0; i < mMenu.size(); i++) {
			// contentEquals compares against the title's CharSequence, which need not be a String.
			if (mMenu.getItem(i).isVisible() && title.contentEquals(mMenu.getItem(i).getTitle())) {
				return mMenu.getItem(i);
			}
		}
		return null;
	}

	/** Clicks the view showing the label, or the list row holding it. */
	private static boolean click(View view, String label) {
		if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
			// A matching text whose click does nothing returns false, so the caller's loop goes on
			// to later siblings.
			return view.performClick();
		}
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			ListAdapter adapter = list.getAdapter();
			// Rows are built fresh from the adapter, so rows not laid out on screen count too. A
			// row holding the label is pressed through its own matching text if that click takes,
			// else as a list item click at its position.
			for (int position = 0; adapter != null && position < adapter.getCount(); position++) {
				View row = adapter.getView(position, null, list);
				if (holds(row, label) && (click(row, label) || list.performItemClick(row, position, adapter.getItemId(position)))) {
					return true;
				}
			}
			// The list's own children are not searched; the adapter rows stand for them.
			return false;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (click(((ViewGroup) view).getChildAt(i), label)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same match as click, without clicking; it finds the row before click decides how to press
	 * it.
	 */
	private static boolean holds(View view, String label) {
		if (view instanceof TextView) {
			return label.contentEquals(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (holds(((ViewGroup) view).getChildAt(i), label)) {
				return true;
			}
		}
		return false;
	}

	/** Does what Android does with the screens the app started or closed. */
	private void follow() {
		// Each pass looks at the top screen. A start without a component or aimed at another
		// package is only printed, and the next pass reads the next started intent. A finishing
		// screen is popped and destroyed, and a start of one of the app's own screens stops the
		// top; the new screen is then built and pushed. Example: a theme change finishes Settings
		// and starts Settings, so the old one is popped, the main screen below stays stopped, and
		// the new Settings goes on top.
		while (!mScreens.isEmpty()) {
			Activity activity = top();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null && (started.getComponent() == null
					|| !started.getComponent().getPackageName().equals(activity.getPackageName()))) {
				System.out.println("Started: " + started + (started.getExtras() != null ? " " + started.getExtras() : ""));
				continue;
			}
			if (activity.isFinishing()) {
				mScreens.pop().pause().stop().destroy();
				// The screen below resumes only when nothing replaced the one that closed.
				if (started == null && !mScreens.isEmpty()) {
					mScreens.peek().restart().resume();
				}
			} else if (started != null) {
				mScreens.peek().pause().stop();
			} else {
				// Ends once the top is neither finishing nor starting anything.
				break;
			}
			if (started != null) {
				mScreens.push(Robolectric.buildActivity(classOf(started), started).setup());
			}
			AppHost.idle();
		}
		// Broadcasts sent during the tap are printed, then cleared so the next tap reports only
		// its own.
		for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			System.out.println("Broadcast: " + broadcast + " " + broadcast.getExtras());
		}
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// follow only reaches here with a component, since starts without one are printed and
			// skipped.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void show() {
		for (; mToasts < ShadowToast.shownToastCount(); mToasts++) {
			System.out.println("Toast: " + AppHost.texts(ShadowToast.getLatestToast().getView()));
		}
		if (mScreens.isEmpty()) {
			System.out.println("Screen: none, the app has closed");
			return;
		}
		Activity activity = top();
		int theme = ThemeManager.getThemeType(activity);
		System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title: " + activity.getSupportActionBar().getTitle()
				+ ", theme: " + (theme == ThemeManager.LIGHT ? "Light" : theme == ThemeManager.MIXED ? "Mixed" : "Dark")
				+ ", action bar shown: " + activity.getSupportActionBar().isShowing());
		// Cleared first so a later tap never matches items of a screen no longer on top; only the
		// main screen's menu is read.
		mMenu = null;
		if (activity instanceof MainActivity) {
			mMenu = AppHost.menu(activity);
			WebView webView = (WebView) activity.findViewById(R.id.main_webview);
			System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl() + ", reloads: " + shadowOf(webView).getReloadInvocations());
			StringBuilder menu = new StringBuilder("Menu:");
			for (int i = 0; i < mMenu.size(); i++) {
				menu.append(" [").append(mMenu.getItem(i).getTitle()).append(mMenu.getItem(i).isVisible() ? "]" : " (hidden)]");
			}
			System.out.println(menu);
			// The banner counts as shown by its parent's visibility, not the ad view's own.
			System.out.println("Ad banner shown: " + (((View) activity.findViewById(R.id.adView).getParent()).getVisibility() == View.VISIBLE));
		} else {
			System.out.println("Shows: " + AppHost.texts(activity.getWindow().getDecorView()));
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			System.out.println("Dialog: " + AppHost.texts(dialog.getWindow().getDecorView()));
		}
	}
}
