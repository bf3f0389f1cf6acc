/*
 * Robolectric tests that drive the About preference screen as a user would: they tap rows through
 * AppHost.click and check the intent each tap starts, the dialog it opens or the preference it
 * writes. Each test builds a fresh AboutActivity and idles the background lazy start before
 * checking anything. Tracking is checked through log lines under the GAV2 tag, and purchases
 * through the request code of the intent sender the screen starts.
 */
package com.ixnovex.onlinedocumentviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ixnovex.common.utils.DialogHelper;
import com.ixnovex.common.utils.IAPHelper;

import java.util.Calendar;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	/**
	 * setup() takes the activity through create, start and resume; AppHost.idle then lets
	 * background tasks and the callbacks they post finish.
	 */
	private static AboutActivity about() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		AppHost.idle();
		return about;
	}

	private static String dialogTexts() {
		return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	@Test
	public void showsVersionCopyrightAndFreeEdition() {
		AboutActivity about = about();
		assertEquals("Version 1.0 Build 1", about.findPreference("pa_version").getTitle());
		// The year is read at run time, so the check does not depend on when the test runs.
		assertTrue(about.findPreference("pa_version").getSummary().toString()
				.startsWith("Copyright \u00A9 " + Calendar.getInstance().get(Calendar.YEAR)));
		assertEquals("Free edition", about.findPreference("pa_edition").getTitle());
		assertEquals("About", about.getSupportActionBar().getTitle());
	}

	@Test
	public void entriesOpenWebSiteShareMarketListingAndFeedbackAndAreTracked() {
		AboutActivity about = about();
		((MyApplication) about.getApplication()).doLazyCreate(); // usage statistics are on
		AppHost.click(about, "pa_product");
		// getNextStartedActivity pops started intents in order, so each check reads the intent of
		// the tap just made.
		assertEquals(Uri.parse("http://samplesoft.example/"), shadowOf(about).getNextStartedActivity().getData());

		AppHost.click(about, "pa_share");
		// Share and feedback start a chooser, and the real intent sits in its EXTRA_INTENT.
		Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(about.getString(R.string.app_purpose) + "."));

		AppHost.click(about, "pa_market_listing");
		assertEquals(Uri.parse("market://search?q=pub:SampleSoft"), shadowOf(about).getNextStartedActivity().getData());

		AppHost.click(about, "pa_feedback");
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Online Document Viewer - Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Version 1.0 Build 1\r\nModel : "));

		StringBuilder views = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV2")) {
			views.append(item.msg).append('\n');
		}
		// Expects the analytics start for this screen, then one view per tapped key under /About/,
		// in tap order.
		assertTrue(views.toString(), views.toString().contains("start " + AboutActivity.class.getName()
				+ "\nview /About/pa_product\nview /About/pa_share\nview /About/pa_market_listing\nview /About/pa_feedback\n"));
	}

	@Test
	public void ratingOpensMarketAndStopsTheRatePrompt() {
		AboutActivity about = about();
		AppHost.click(about, "pa_app_market_rate");
		assertEquals(Uri.parse("market://details?id=com.ixnovex.onlinedocumentviewer"), shadowOf(about).getNextStartedActivity().getData());

		// The start that would ask for a rating now asks nothing
		PreferenceManager.getDefaultSharedPreferences(about).edit().putInt("oVersionCode", 1).putInt("ousagecnt", 9).commit();
		// Version code 1 and usage count 9, written just above, are the state that HelpersTest
		// shows brings the rate prompt on the next start; the reset makes a null latest dialog
		// mean this call showed nothing.
		ShadowDialog.reset();
		DialogHelper.doStartupDialog(about);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void rateAndMoreAppsWithNoStoreLeaveTheScreenAsItWas() {
		AboutActivity about = about();
		// With activity checks on, starting an intent that nothing resolves fails, as it would on
		// a device without a store.
		shadowOf(about.getApplication()).checkActivities(true); // no app store on this device
		AppHost.click(about, "pa_app_market_rate");
		AppHost.click(about, "pa_market_listing");
		assertFalse(about.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(about).getBoolean("oratedone", false));

		PreferenceManager.getDefaultSharedPreferences(about).edit().putInt("oVersionCode", 1).putInt("ousagecnt", 9).commit();
		// The rate prompt's positive button also tries the missing store, and the screen must
		// still stay open.
		DialogHelper.doStartupDialog(about);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertFalse(about.isFinishing());
	}

	@Test
	public void premiumFeaturesAndWhatsNewShowTheirText() {
		AboutActivity about = about();
		AppHost.click(about, "pa_premium");
		// The dialog text starts with the title, followed by the body's HTML markup.
		assertTrue(dialogTexts().startsWith("[Premium features] [<ul>\n<li>Full screen viewing</li>\n"));
		AppHost.click(about, "pa_changelog");
		assertTrue(dialogTexts().startsWith("[What's new] [<b>Version 1.0</b>"));
	}

	@Test
	public void freeEditionTapStartsUpgradeAndUpLeaves() {
		AboutActivity about = about();
		AppHost.click(about, "pa_edition");
		// Tapping the free edition row starts the premium purchase through an intent sender; Up
		// then finishes the screen the same way Back does.
		assertEquals(IAPHelper.IAP_PREIMUM_RC_CODE, shadowOf(about).getLastIntentSenderRequest().requestCode);
		about.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
		assertTrue(about.isFinishing());
	}

	@Test
	public void donateButtonsBuyTheirDonation() {
		AboutActivity about = about();
		// The donation row is the list's last one, and its buttons live in the row view that the
		// adapter builds.
		int donate = about.getListView().getAdapter().getCount() - 1;
		View row = about.getListView().getAdapter().getView(donate, null, about.getListView());
		int[] buttons = { R.id.btn_donate_099, R.id.btn_donate_249, R.id.btn_donate_499 };
		String[] skus = { "donate_099", "donate_249", "donate_499" };
		for (int i = 0; i < buttons.length; i++) {
			row.findViewById(buttons[i]).performClick();
			assertEquals(IAPHelper.IAP_DONATE_RC_CODE, shadowOf(about).getLastIntentSenderRequest().requestCode);
			// Each button's request uses the donate code, and its started intent carries that
			// button's SKU.
			assertEquals(skus[i], shadowOf(about).getNextStartedActivity().getStringExtra("sku"));
		}
	}
}
