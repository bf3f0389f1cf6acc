/*
 * Tests how IAPHelper handles purchase results against the fake billing service in
 * PlayHostApplication: a result intent shaped like Play's is fed to handleIAPonActivityResult, and
 * the helper then reads the owned items, reports each one to the listener and consumes some of
 * them on other threads. The premium test also checks the visible effects on MainActivity and
 * AboutActivity.
 */
package com.ixnovex.onlinedocumentviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ixnovex.common.interfaces.IAPOnChangeListener;
import com.ixnovex.common.utils.IAPHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IAPHelperTest {
	/** Records what IAPHelper tells it, and asks to consume the SKUs it is given. */
	private static class Listener implements IAPOnChangeListener {
		/**
		 * mCalls keeps every callback in order, and mConsume lists the SKUs whose purchase
		 * callback returns true.
		 */
		final List<String> mCalls = new ArrayList<String>();
		final List<String> mConsume = new ArrayList<String>();

		@Override
		public void onIAP_Changed() {
			mCalls.add("changed");
		}

		@Override
		public boolean onIAP_sku_purchased(String sku, String purchaseToken) {
			mCalls.add(sku + "/" + purchaseToken);
			return mConsume.contains(sku);
		}
	}

	private static PlayHostApplication app() {
		return (PlayHostApplication) RuntimeEnvironment.getApplication();
	}

	private static Intent purchase(String purchaseData) {
		// Response code 0 is the billing API's OK result, and the purchase data is the JSON that
		// IAPHelper parses.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData);
	}

	/** The SKUs Play still holds, once the consuming threads are done. */
	private static List<String> owned(int expected) throws Exception {
		List<String> owned = null;
		// Consumption runs off the test thread, so this polls up to 100 times at 20 ms each; the
		// last list is returned even on timeout so the assertion can show it.
		for (int i = 0; i < 100; i++) {
			// Billing API version 3, in-app item type, and no continuation token.
			owned = app().getPlayBilling().getPurchases(3, app().getPackageName(), "inapp", null)
					.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			if (owned.size() == expected) {
				break;
			}
			Thread.sleep(20);
		}
		return owned;
	}

	@Test
	public void premiumPurchaseResultTurnsEditionToPremium() {
		MainActivity main = AppHost.start(null).get();
		// Added before the result, so the refresh that the result triggers finds the item owned.
		app().getPlayBilling().addOwnedItem("premium_upgrade", "t-premium"); // Play has sold it
		main.onActivityResult(IAPHelper.IAP_PREIMUM_RC_CODE, Activity.RESULT_OK,
				purchase("{\"productId\":\"premium_upgrade\",\"purchaseToken\":\"t-premium\"}"));
		AppHost.idle();

		assertTrue(app().getInAppBillingService().isPremiumActivitied());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("in-app purchase : premium_upgrade"));
		assertEquals(View.GONE, ((View) main.findViewById(R.id.adView).getParent()).getVisibility());
		// The premium result restarts MainActivity: this one finishes and a new one is started.
		assertTrue(main.isFinishing()); // restarted in the new edition
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("Premium edition", about.findPreference("pa_edition").getTitle());
		// The edition row can no longer be selected, so no second purchase can start from it.
		assertFalse(about.findPreference("pa_edition").isSelectable());
	}

	@Test
	public void otherCodesCancelledResultsAndBadPurchaseDataTellNoListener() {
		AppHost.start(null);
		Listener listener = new Listener();
		IAPHelper helper = app().getInAppBillingService();
		helper.setOnChangeListener(listener);
		// An unknown request code is not handled and returns false; the donate code counts as
		// handled even when cancelled or carrying unreadable data, yet no listener hears of it.
		assertFalse(helper.handleIAPonActivityResult(1234, Activity.RESULT_OK, purchase("{}")));
		assertTrue(helper.handleIAPonActivityResult(IAPHelper.IAP_DONATE_RC_CODE, Activity.RESULT_CANCELED, null));
		assertTrue(helper.handleIAPonActivityResult(IAPHelper.IAP_DONATE_RC_CODE, Activity.RESULT_OK, purchase("not json")));
		assertTrue(listener.mCalls.isEmpty());
		assertFalse(helper.isPremiumActivitied());
	}

	@Test
	public void refreshConsumesDonationsAndOtherItemsOnlyWhenAListenerAsks() throws Exception {
		AppHost.start(null);
		app().getPlayBilling().addOwnedItem("donate_249", "t-donate");
		app().getPlayBilling().addOwnedItem("map_pack", "t-map");
		app().getPlayBilling().addOwnedItem("theme_pack", "t-theme");
		Listener listener = new Listener();
		listener.mConsume.add("map_pack");
		IAPHelper helper = app().getInAppBillingService();
		helper.setOnChangeListener(listener);

		assertTrue(helper.handleIAPonActivityResult(IAPHelper.IAP_DONATE_RC_CODE, Activity.RESULT_OK,
				purchase("{\"productId\":\"donate_249\",\"purchaseToken\":\"t-donate\"}")));
		// Order: the bought SKU first, then each owned item, then one change notice.
		assertEquals("[donate_249/t-donate, map_pack/t-map, theme_pack/t-theme, changed]", listener.mCalls.toString());
		// donate_249 is consumed even though the listener returned false for it, map_pack is
		// consumed because the listener asked, and theme_pack is kept.
		assertEquals("[theme_pack]", owned(1).toString());
		assertFalse(helper.isPremiumActivitied());
	}
}
