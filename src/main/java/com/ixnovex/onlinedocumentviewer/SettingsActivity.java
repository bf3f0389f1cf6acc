/*
 * Shows the settings screen from an XML preference resource and provides static getters that read
 * the theme, page zoom, back-navigation and usage-statistics values from the default shared
 * preferences, each with its own default. While the screen is in front it listens for preference
 * changes, and a theme change restarts it in the new theme at once. The theme helpers set
 * ThemeManager's default theme, so a screen that calls setupTheme before building its views uses
 * the stored choice.
 */
package com.ixnovex.onlinedocumentviewer;

import android.content.Context;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

/**
 * Settings screen; its static helpers read the settings for the other screens.
 */
public class SettingsActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Keys into the default shared preferences; MainActivityTest writes ps_web_back_nav by its
	 * literal name, so renaming a key leaves stored values behind.
	 */
	private static final String PS_THEME = "ps_theme";
	private static final String PS_WEB_ZOOM = "ps_web_zoom";
	private static final String PS_WEB_BACK_NAV = "ps_web_back_nav";
	private static final String PS_USAGE_STATS = "ps_usage_stats";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before addPreferencesFromResource, so the preference views are built in the stored
		// theme.
		SettingsActivity.setupTheme(this);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.pref_settings);

		getSupportActionBar().setTitle("Settings");
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/** Called when the activity is started. */
	@Override
	public void onStart() {
		super.onStart();

		/* Start the analytics session. */
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		/* Stop the analytics session. */
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so changes made while the screen is hidden
		// never restart it.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		// Unregistered before super.onPause, which mirrors the registration in onResume.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	/**
	 * A new theme shows here at once; the main screen picks it up when it resumes.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (PS_THEME.equals(key)) {
			setupTheme(this, this);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean r = false;
		switch (item.getItemId()) {
		// Up behaves the same as Back.
		case android.R.id.home:
			onBackPressed();
			r = true;
			break;
		default:
			r = super.onMenuItemSelected(featureId, item);
			break;
		}
		return r;
	}

	/**
	 * Makes the theme setting ThemeManager's default theme and returns it.
	 */
	public static int setupTheme(Context context) {
		String theme = getThemeText(context);
		// Any other text, including the default "Dark" and unknown values, falls through to DARK.
		if (theme.contentEquals("Light")) {
			ThemeManager.setDefaultTheme(ThemeManager.LIGHT);
		} else if (theme.contentEquals("Mixed")) {
			ThemeManager.setDefaultTheme(ThemeManager.MIXED);
		} else {
			ThemeManager.setDefaultTheme(ThemeManager.DARK);
		}
		return ThemeManager.getDefaultTheme();
	}

	/**
	 * The same as setupTheme(Context), then restarts the activity in that theme.
	 */
	public static int setupTheme(Context context, Activity activity) {
		int theme = setupTheme(context);
		ThemeManager.restart(activity, false);
		return theme;
	}

	public static String getThemeText(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PS_THEME, "Dark");
	}

	/**
	 * The page zoom in percent, 100 being no zoom.
	 */
	public static int getWebZoom(Context context) {
		// The value is stored as a string, and one that is not a whole number makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(PS_WEB_ZOOM, "100"));
	}

	/**
	 * Stores a scale reported by the viewer, 1.0 being 100%.
	 */
	public static void setWebZoom(Context context, float scale) {
		// Example: a scale of 1.25 gives Math.round(125.0) = 125, stored as "125", the string form
		// that getWebZoom parses; commit writes synchronously.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(PS_WEB_ZOOM, String.valueOf(Math.round(scale * 100))).commit();
	}

	public static boolean getWebBackNav(Context context) {
		// Off unless set; MainActivityTest shows that turning it on shows the back menu item and
		// makes the back key exit without using history.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PS_WEB_BACK_NAV, false);
	}

	public static boolean isUsageStatsCollectionEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PS_USAGE_STATS, true);
	}
}
