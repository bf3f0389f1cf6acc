/*
 * Tests the shared helpers (startup dialogs, error and question dialogs, shortcut creation and
 * web-view pausing), using a fresh AboutActivity only as a host context. The startup-dialog tests
 * steer DialogHelper through the stored version code, usage count and rated flag, and call
 * doStartupDialog again and again to stand for successive app starts.
 */
package com.ixnovex.onlinedocumentviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.ixnovex.common.utils.DialogHelper;
import com.ixnovex.common.utils.UtilsHelper;
import com.ixnovex.common.utils.WebViewHelper;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	private static AboutActivity screen() {
		return Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	/** The startup dialog's title, or null when none shows. */
	private static String startupDialog(AboutActivity activity) {
		// Reset first so that an earlier dialog is not mistaken for this call's dialog.
		ShadowDialog.reset();
		DialogHelper.doStartupDialog(activity);
		AppHost.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Example: the texts "[Welcome] [Welcome! Thanks...] " split on "] " give "[Welcome", and
		// substring(1) drops the bracket, leaving "Welcome".
		return dialog == null ? null : AppHost.texts(dialog.getWindow().getDecorView()).split("] ")[0].substring(1);
	}

	@Test
	public void startupDialogWelcomesThenThanksForPremiumOnceThenTellsWhatsNew() {
		PlayHostApplication app = (PlayHostApplication) RuntimeEnvironment.getApplication();
		// Premium is owned before the first start, so the second call can report the upgrade.
		app.getPlayBilling().addOwnedItem("premium_upgrade", "t-premium");
		AboutActivity activity = screen();
		AppHost.idle();
		assertEquals("Welcome", startupDialog(activity));
		assertEquals("Upgraded to Premium edition", startupDialog(activity));
		// The thanks shows only once, and a third start with nothing new asks nothing.
		assertNull(startupDialog(activity));
		// A stored version code of 7 differs from the app's, so What's new shows and the code is
		// rewritten to 1.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("oVersionCode", 7).commit();
		assertEquals("What's new", startupDialog(activity));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("oVersionCode", 0));
	}

	@Test
	public void startupDialogAsksForRatingEveryTenthStartUntilRatedOrCancelled() {
		AboutActivity activity = screen();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		prefs.edit().putInt("oVersionCode", 1).commit(); // the first start welcomed
		// Starts two to nine ask nothing.
		for (int start = 2; start < 10; start++) {
			assertNull(startupDialog(activity));
		}
		// The tenth start shows the rate prompt; accepting it opens the store listing and stops
		// every later prompt.
		assertEquals("Rate on Google Play", startupDialog(activity));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(Uri.parse("market://details?id=com.ixnovex.onlinedocumentviewer"), shadowOf(activity).getNextStartedActivity().getData());
		for (int start = 0; start < 10; start++) {
			assertNull(startupDialog(activity));
		}

		// Clearing the rated flag and setting the count to 9 makes the next start prompt again.
		prefs.edit().putBoolean("oratedone", false).putInt("ousagecnt", 9).commit();
		assertEquals("Rate on Google Play", startupDialog(activity));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		// After a cancel the same count brings nothing, so cancelling stops the prompt too.
		prefs.edit().putInt("ousagecnt", 9).commit();
		assertNull(startupDialog(activity));
	}

	@Test
	public void dialogHelpersShowTitleMessageAndButtons() {
		AboutActivity activity = screen();
		DialogHelper.errorDialog(activity, 404, "Not found", null);
		// The message is formatted as "Error #code: text", and a null listener still gives an OK
		// button.
		assertEquals("[Oops! Error!!] [Error #404: Not found] [OK] ",
				AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));

		final boolean[] answered = { false };
		DialogHelper.questionDialog(activity, "Delete?", "Really?", "Yes", "No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				answered[0] = true;
			}
		});
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button's text comes before the positive one in the dialog's view order.
		assertEquals("[Delete?] [Really?] [No] [Yes] ", AppHost.texts(question.getWindow().getDecorView()));
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(answered[0]);
	}

	@Test
	public void createShortcutReturnsItsIntentWhenAskedInsteadOfInstallingIt() {
		AboutActivity activity = screen();
		Intent reopen = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/a.pdf"));
		// A true last argument returns the install intent instead of sending it; false with no
		// target intent returns null; nothing is broadcast either way.
		Intent install = UtilsHelper.createShortcut(activity, "a", null, reopen, true);
		assertEquals("a", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(reopen, install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		assertNull(UtilsHelper.createShortcut(activity, "a", null, null, false));
		assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
	}

	@Test
	public void webViewHelperPausesAndResumesEveryWebViewInTree() {
		AboutActivity activity = screen();
		LinearLayout tree = new LinearLayout(activity);
		LinearLayout inner = new LinearLayout(activity);
		WebView outer = new WebView(activity);
		WebView nested = new WebView(activity);
		tree.addView(outer);
		tree.addView(inner);
		// The second WebView sits one container deeper, which proves the helpers recurse through
		// nested groups.
		inner.addView(nested);
		WebViewHelper.onPause(tree);
		WebViewHelper.onResume(tree);
		for (WebView webView : new WebView[] { outer, nested }) {
			assertTrue(shadowOf(webView).wasOnPauseCalled());
			assertTrue(shadowOf(webView).wasOnResumeCalled());
		}
	}
}
