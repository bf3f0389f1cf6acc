/*
 * End-to-end tests of the main viewer screen, started through AppHost as a launcher start or a
 * document-link start. Document addresses should reach the WebView as the viewer prefix followed
 * by the Uri-encoded address. Free and premium editions differ only in whether the fake billing
 * owns the premium SKU before the start; in the free edition premium-only menu actions must show
 * the upgrade dialog, and in premium they must act. Ad behaviour is checked through the visibility
 * of the ad container and the count of ad-request log lines.
 */
package com.ixnovex.onlinedocumentviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnovex.common.utils.IAPHelper;

import org.holoeverywhere.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String DOC = "http://example.com/files/annual-report.pdf";
	/**
	 * The prefix the screen puts before an encoded document address; links that already start with
	 * it load unchanged.
	 */
	private static final String VIEWER = "http://docs.google.com/viewer?url=";

	private static PlayHostApplication app() {
		return (PlayHostApplication) RuntimeEnvironment.getApplication();
	}

	private static MainActivity premiumStart(String url) {
		// Owned before the start, so the edition check at start-up finds premium.
		app().getPlayBilling().addOwnedItem(IAPHelper.IAP_SKU_PREIMUM_UPGRADE, "premium-token");
		return AppHost.start(url).get();
	}

	private static ShadowWebView web(MainActivity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.main_webview));
	}

	private static String dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Empty when no dialog was shown or the newest one has been dismissed.
		return dialog != null && dialog.isShowing() ? AppHost.texts(dialog.getWindow().getDecorView()) : "";
	}

	private static boolean adShown(MainActivity activity) {
		// Checks the ad view's parent, since that container is the one shown or hidden.
		return ((View) activity.findViewById(R.id.adView).getParent()).getVisibility() == View.VISIBLE;
	}

	private static int adRequests() {
		int requests = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
			// Each ad request writes this line under the Ads tag; with no network, the request
			// fails right after.
			requests += item.msg.equals("Starting ad request.") ? 1 : 0;
		}
		return requests;
	}

	@Test
	public void launcherStartShowsWelcomePageThenFirstRunDialog() {
		MainActivity activity = AppHost.start(null).get();
		assertEquals("Online Document Viewer", activity.getSupportActionBar().getTitle());
		assertEquals("file:///android_asset/welcome.html", web(activity).getLastLoadedUrl());
		assertTrue(dialogTexts().startsWith("[Welcome] [Welcome! Thanks"));
		// Exit is in the menu on a plain launcher start.
		assertTrue(AppHost.menu(activity).findItem(R.id.action_exit).isVisible());
	}

	@Test
	public void documentLinkOpensThroughViewerAtStartAndWhileRunning() {
		ActivityController<MainActivity> controller = AppHost.start(DOC);
		// The document address is Uri-encoded and appended to the viewer prefix.
		assertEquals(VIEWER + Uri.encode(DOC), web(controller.get()).getLastLoadedUrl());

		// A shortcut's intent, or a viewer address, reaches the running screen
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(VIEWER + "http://example.com/b.doc")));
		// The viewer-prefixed link is unwrapped and re-encoded, so it is never wrapped twice.
		assertEquals(VIEWER + Uri.encode("http://example.com/b.doc"), web(controller.get()).getLastLoadedUrl());
	}

	@Test
	public void linksRouteThroughViewerUnlessGoogleViewerOrLocal() {
		MainActivity activity = premiumStart(null);
		WebView webView = (WebView) activity.findViewById(R.id.main_webview);
		WebViewClient client = web(activity).getWebViewClient();
		for (String asIs : new String[] { "https://www.google.com/url?q=x", "http://www.google.com/search?q=pdf",
				VIEWER + DOC, "about:blank", "file:///android_asset/welcome.html" }) {
			// Returning false lets the WebView load these itself: Google links, the viewer, blank
			// pages and local assets.
			assertFalse(asIs, client.shouldOverrideUrlLoading(webView, asIs));
		}
		// The last loaded address is still the welcome page, so the screen loaded none of them
		// itself.
		assertEquals("file:///android_asset/welcome.html", web(activity).getLastLoadedUrl());

		// A document link is intercepted and reloaded through the viewer.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com/slides.ppt"));
		assertEquals(VIEWER + Uri.encode("http://example.com/slides.ppt"), web(activity).getLastLoadedUrl());
		// A premium start is needed because opening in the browser is premium-only; it opens the
		// current viewer address.
		AppHost.select(activity, R.id.action_open);
		assertEquals(Uri.parse(VIEWER + Uri.encode("http://example.com/slides.ppt")), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void progressBarFollowsLoadingAndErrorsShowDialog() {
		MainActivity activity = AppHost.start(DOC).get();
		View progress = activity.findViewById(R.id.load_progress);
		// Below 100 the progress bar shows, and at 100 it hides.
		web(activity).getWebChromeClient().onProgressChanged(null, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		web(activity).getWebChromeClient().onProgressChanged(null, 100);
		assertEquals(View.GONE, progress.getVisibility());

		web(activity).getWebViewClient().onReceivedError(null, -2, "Host not found", DOC);
		// The error text adds the failing address after a blank line.
		assertTrue(dialogTexts().startsWith("[Oops! Error!!] [Error #-2: Host not found\n\nURL:" + DOC + "]"));
	}

	@Test
	public void menuNavigatesPagesAndExits() {
		MainActivity activity = AppHost.start(DOC).get();
		// History is faked so the back item has something to go back to.
		web(activity).setCanGoBack(true);
		AppHost.select(activity, R.id.action_back);
		AppHost.select(activity, R.id.action_refresh);
		assertEquals(1, web(activity).getGoBackInvocations());
		assertEquals(1, web(activity).getReloadInvocations());
		AppHost.select(activity, R.id.action_exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyGoesBackInHistoryThenAsksOnceThenExits() {
		MainActivity activity = AppHost.start(DOC).get();
		web(activity).setCanGoBack(true);
		AppHost.back(activity);
		assertEquals(1, web(activity).getGoBackInvocations());
		assertEquals(2, adRequests()); // the banner's, then an interstitial's on going back

		web(activity).setCanGoBack(false);
		// With no history, the first press only warns by toast and the second finishes the screen.
		AppHost.back(activity);
		assertEquals("[Press again to exit] ", AppHost.texts(ShadowToast.getLatestToast().getView()));
		assertFalse(activity.isFinishing());
		AppHost.back(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backNavigationOptionShowsBackItemAndBackKeyExitsAtOnce() {
		// Set before the start so the new screen sees it.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("ps_web_back_nav", true).commit();
		MainActivity activity = AppHost.start(DOC).get();
		assertTrue(AppHost.menu(activity).findItem(R.id.action_back).isVisible());
		web(activity).setCanGoBack(true);
		AppHost.back(activity);
		// With the option on, the back key skips history and exits at once.
		assertEquals(0, web(activity).getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void freeEditionOffersUpgradeForPremiumActionsAndUpgradeStartsPurchase() {
		MainActivity activity = AppHost.start(DOC).get();
		for (int premiumOnly : new int[] { R.id.action_fullscreen, R.id.action_create_shortcut, R.id.action_share, R.id.action_open }) {
			// Reset each round so the check sees the dialog this action opened.
			ShadowDialog.reset();
			AppHost.select(activity, premiumOnly);
			assertTrue(dialogTexts().startsWith("[Premium upgrade] [This option is available only in the premium edition."));
		}
		// None of the actions ran: no activity started, nothing was broadcast, and fullscreen did
		// not hide the action bar.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
		assertTrue(activity.getSupportActionBar().isShowing());

		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// Choosing upgrade starts the premium purchase, yet premium stays off until its result
		// returns.
		ShadowActivity.IntentSenderRequest purchase = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(IAPHelper.IAP_PREIMUM_RC_CODE, purchase.requestCode);
		assertEquals("premium_upgrade", shadowOf(activity).getNextStartedActivity().getStringExtra("sku"));
		assertFalse(app().getInAppBillingService().isPremiumActivitied());
	}

	@Test
	public void premiumHidesAdsAndFullscreenHidesActionBarUntilBack() {
		MainActivity activity = premiumStart(DOC);
		assertFalse(adShown(activity));
		AppHost.select(activity, R.id.action_fullscreen);
		assertFalse(activity.getSupportActionBar().isShowing());
		// Fullscreen also hides the ad view itself, on top of its already hidden container.
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		AppHost.back(activity);
		// Back leaves fullscreen instead of closing the screen.
		assertTrue(activity.getSupportActionBar().isShowing());
		assertFalse(activity.isFinishing());
		assertFalse(adShown(activity));
		// A premium start never requests an ad.
		assertEquals(0, adRequests());
	}

	@Test
	public void premiumShortcutIsNamedAfterDocumentAndReopensIt() {
		// Expected names are the last path segment without its extension; an address ending in a
		// slash gives an empty name.
		String[][] names = { { DOC, "annual-report" }, { "http://example.com/files/readme", "readme" },
				{ "http://example.com/files/", "" } };
		app().getPlayBilling().addOwnedItem(IAPHelper.IAP_SKU_PREIMUM_UPGRADE, "premium-token");
		for (String[] name : names) {
			ActivityController<MainActivity> controller = AppHost.start(name[0]);
			// Cleared after the start so that index 0 is the shortcut broadcast.
			shadowOf(app()).clearBroadcastIntents();
			AppHost.select(controller.get(), R.id.action_create_shortcut);
			Intent install = shadowOf(app()).getBroadcastIntents().get(0);
			assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
			assertEquals(name[1], install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			Intent reopen = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			assertEquals(Intent.ACTION_VIEW, reopen.getAction());
			// The shortcut reopens the original document address, not the viewer one.
			assertEquals(Uri.parse(name[0]), reopen.getData());
			// Each round tears its screen down before the next start.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void premiumSharesDocumentNameAndAddressAndOpensItInBrowser() {
		MainActivity activity = premiumStart(DOC);
		AppHost.select(activity, R.id.action_share);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject keeps the extension, unlike the shortcut name.
		assertEquals("Sharing : annual-report.pdf", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("URL : " + DOC + "\r\n"));

		AppHost.select(activity, R.id.action_open);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse(VIEWER + Uri.encode(DOC)), open.getData());
	}

	@Test
	public void freeEditionShowsAndRequestsBannerAd() {
		MainActivity activity = AppHost.start(DOC).get();
		assertTrue(adShown(activity));
		assertEquals(1, adRequests());
	}

	@Test
	public void menuSettingsAndAboutOpenTheirScreens() {
		MainActivity activity = AppHost.start(null).get();
		AppHost.select(activity, R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		AppHost.select(activity, R.id.action_about);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startActivityHelpersStartMainScreenInNewTaskWhenAsked() {
		MainActivity activity = AppHost.start(null).get();
		MainActivity.doGoUp(activity, false);
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// Going up sets only CLEAR_TOP, returning to an existing main screen.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags());

		MainActivity.doStartActivity(activity, true, true);
		Intent silent = shadowOf(activity).getNextStartedActivity();
		// With both flags true, the start uses NEW_TASK and carries the AutoStarted extra.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, silent.getFlags());
		assertTrue(silent.getBooleanExtra("AutoStarted", false));
	}
}
