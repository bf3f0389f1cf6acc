/*
 * Robolectric tests that each open Settings, change one preference, return and check the effect on
 * the main screen. openSettings opens Settings from the main screen's menu and stores that screen
 * in mMain. returnToMain leaves Settings and replays Android bringing that same stored screen
 * back, so the two helpers must be used in that order. The usage statistics test builds Settings
 * on its own and does not touch mMain.
 */
package com.ixnovex.onlinedocumentviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.ListPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * Main screen controller set by openSettings so returnToMain can restart the same instance;
	 * null in tests that build Settings directly.
	 */
	private ActivityController<MainActivity> mMain;

	/** Opens Settings from the main screen's menu. */
	private SettingsActivity openSettings() {
		mMain = AppHost.start(null);
		AppHost.select(mMain.get(), R.id.action_settings);
		Intent settings = shadowOf(mMain.get()).getNextStartedActivity();
		// Pausing and stopping mirror Settings covering the main screen, so the later restart and
		// resume replay a real return.
		mMain.pause().stop();
		return Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
	}

	/**
	 * Presses back on Settings, then restarts and resumes the stored main screen and calls
	 * AppHost.idle before handing back the main activity.
	 */
	private MainActivity returnToMain(SettingsActivity settings) {
		AppHost.back(settings);
		assertTrue(settings.isFinishing());
		mMain.restart().resume();
		AppHost.idle();
		return mMain.get();
	}

	@Test
	public void themeChoiceShowsAtOnceAndRecreatesMainScreenOnReturn() {
		SettingsActivity settings = openSettings();
		assertEquals("Settings", settings.getSupportActionBar().getTitle());
		assertEquals(4, settings.getListView().getAdapter().getCount());

		((ListPreference) settings.findPreference("ps_theme")).setValue("Light");
		// Choosing a theme finishes Settings and starts a fresh one; building it from that intent
		// shows the theme applies at once.
		assertTrue(settings.isFinishing());
		Intent restarted = shadowOf(settings).getNextStartedActivity();
		SettingsActivity lightSettings = Robolectric.buildActivity(SettingsActivity.class, restarted).setup().get();
		assertEquals(ThemeManager.LIGHT, ThemeManager.getThemeType(lightSettings));

		MainActivity main = returnToMain(lightSettings);
		// The main screen, themed before the change, finishes on return and starts itself again,
		// and only the rebuilt one carries Light.
		assertTrue(main.isFinishing());
		Intent recreated = shadowOf(main).getNextStartedActivity();
		MainActivity light = Robolectric.buildActivity(MainActivity.class, recreated).setup().get();
		assertEquals(ThemeManager.LIGHT, ThemeManager.getThemeType(light));
		assertEquals("Light", SettingsActivity.getThemeText(light));
	}

	@Test
	public void zoomChoiceIsAppliedOnReturnAndPinchZoomIsSaved() {
		SettingsActivity settings = openSettings();
		((ListPreference) settings.findPreference("ps_web_zoom")).setValue("150");
		MainActivity main = returnToMain(settings);
		WebView webView = (WebView) main.findViewById(R.id.main_webview);
		// One reload on return; the pause and resume that follow must not add a second, so the
		// reload follows the change and not every resume.
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		mMain.pause().resume();
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// A pinch from scale 1.5 to 1.25 is saved as the percent 125.
		shadowOf(webView).getWebViewClient().onScaleChanged(webView, 1.5f, 1.25f);
		assertEquals(125, SettingsActivity.getWebZoom(main));
	}

	@Test
	public void backNavigationOptionShowsBackItemOnReturn() {
		SettingsActivity settings = openSettings();
		MenuItem back = AppHost.menu(mMain.get()).findItem(R.id.action_back);
		// The same MenuItem object is checked again after the return, so the main screen must
		// update its existing menu when it resumes.
		assertFalse(back.isVisible());
		((CheckBoxPreference) settings.findPreference("ps_web_back_nav")).setChecked(true);
		// Up from the action bar, not only back, must finish Settings.
		settings.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
		assertTrue(settings.isFinishing());
		mMain.restart().resume();
		assertTrue(back.isVisible());
	}

	@Test
	public void usageStatisticsOffOptsOutAtNextStart() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBoxPreference) settings.findPreference("ps_usage_stats")).setChecked(false);
		// The opt-out shows only at the next start: the log is cleared, a fresh main screen
		// starts, a menu action is chosen, and no GAV2 line may appear.
		AppHost.back(settings);

		ShadowLog.clear();
		MainActivity main = AppHost.start(null).get();
		AppHost.select(main, R.id.action_fullscreen);
		assertTrue(ShadowLog.getLogsForTag("GAV2").isEmpty());
	}
}
