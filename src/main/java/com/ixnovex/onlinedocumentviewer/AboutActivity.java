package com.ixnovex.onlinedocumentviewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixnovex.common.interfaces.IAPOnChangeListener;
import com.ixnovex.common.utils.DialogHelper;
import com.ixnovex.common.utils.IAPHelper;
import com.ixnovex.common.utils.UtilsHelper;

import java.util.Calendar;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;

public class AboutActivity extends PreferenceActivity
		implements Preference.OnPreferenceClickListener,
		IAPOnChangeListener {

	private static final String ABT_VINDROID_APPS_WEB = "http://samplesoft.example/";
	private Preference mEditionPref;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((MyApplication) this.getApplication()).getInAppBillingService()
				.setOnChangeListener(this);

		Calendar tmpCal = Calendar.getInstance();
		super.onCreate(savedInstanceState);

		SettingsActivity.setupTheme(this);
		
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.pref_about);

		getSupportActionBar().setTitle("About");
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		PackageInfo tmpAppPackageInfo;
		try {
			tmpAppPackageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package can't be found, setup stops here, so the version text, the
			// click listeners and the edition entry below keep what the XML gave them.
			return;
		}
		// For example, versionName 1.2 and versionCode 5 give the title "Version 1.2 Build 5".
		findPreference("pa_version").setTitle(
				"Version " + tmpAppPackageInfo.versionName + " Build "
						+ tmpAppPackageInfo.versionCode);
		findPreference("pa_version")
				.setSummary(
						"Copyright \u00A9 " + tmpCal.get(Calendar.YEAR)
								+ ", SampleSoft Inc.\r\n"
								+ "All rights reserved.");

		findPreference("pa_product").setOnPreferenceClickListener(this);
		findPreference("pa_share").setOnPreferenceClickListener(this);
		findPreference("pa_app_market_rate").setOnPreferenceClickListener(this);
		findPreference("pa_market_listing").setOnPreferenceClickListener(this);
		findPreference("pa_feedback").setOnPreferenceClickListener(this);
		findPreference("pa_premium").setOnPreferenceClickListener(this);
		findPreference("pa_changelog").setOnPreferenceClickListener(this);

		((DonatePreference) findPreference("pa_donate"))
				.setParentAcivity(this);
		
		// The edition entry is kept in a field so UpdateEditionPreference can retitle it whenever
		// the billing state changes.
		mEditionPref = findPreference("pa_edition");
		mEditionPref.setOnPreferenceClickListener(this);
		UpdateEditionPreference();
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
		((MyApplication) this.getApplication()).getInAppBillingService()
				.setOnChangeListener(this);
		// The listener is registered again because onPause cleared it, and the edition is re-read
		// because the billing state may have changed while the screen was paused.
		UpdateEditionPreference();
	}

	/**
	 * Clearing the listener stops the billing service from calling onIAP_Changed on this activity
	 * while it is not in front.
	 */
	@Override
	protected void onPause() {
		((MyApplication) this.getApplication()).getInAppBillingService()
				.setOnChangeListener(null);
		super.onPause();
	}

	/**
	 * Back finishes the activity; every other key goes on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The billing service calls this while the activity is its listener; it re-reads the business
	 * model and updates the edition entry.
	 */
	@Override
	public void onIAP_Changed() {
		this.UpdateEditionPreference();
	}

	@Override
	public boolean onIAP_sku_purchased(String sku, String purchaseToken) {
		return false;
	}

	/**
	 * Only the free edition stays selectable, so a click on pa_edition can start an upgrade.
	 * Premium and paid turn selection off, so onPreferenceClick never sees that key for them. Any
	 * other model leaves the entry as it was.
	 */
	private void UpdateEditionPreference() {
		switch (((MyApplication) this.getApplication())
				.getInAppBillingService().getAppBusModel()) {
		case APP_BM_FREE:
			mEditionPref.setTitle("Free edition");
			mEditionPref.setSummary("Advertisement supported with limited features. Upgrade now to Premium edition.");
			mEditionPref.setSelectable(true);
			break;
		case APP_BM_PREIMUM:
			mEditionPref.setTitle("Premium edition");
			mEditionPref.setSummary("Full features, No Advertisements!");
			mEditionPref.setSelectable(false);
			break;
		case APP_BM_PAID:
			mEditionPref.setTitle("Premium edition");
			mEditionPref.setSummary("Full features, Market License.");
			mEditionPref.setSelectable(false);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the billing helper reports that it handled this result, ThemeManager.restart
		// recreates the activity so the screen is rebuilt.
		if (((MyApplication) this.getApplication()).getInAppBillingService()
				.handleIAPonActivityResult(requestCode, resultCode, data)) {
			ThemeManager.restart(this, false);
		}
	}

	/**
	 * Builds a subject and a message from the app name, the purpose string and a store link made
	 * from the package name, then passes them to UtilsHelper.doAppShareAction.
	 */
	public static void doAppShareAction(Context context) {
		String appName = context.getString(R.string.app_name);
		String appPurpose = context.getString(R.string.app_purpose);
		String packageName = context.getApplicationContext().getApplicationInfo().packageName;
		UtilsHelper.doAppShareAction(context, 
				"Checkout Android app - "+ context.getString(R.string.app_name) + " from SampleSoft Inc.", 
				"Hi\r\n" +
				"Greetings!\r\n\r\n"+ 
				"I'm happy to share an Android App:" + appName + " from SampleSoft.\r\n\r\n" +
				appPurpose + ".\r\n\r\n" +
				"Explore it from Google play right now (https://play.google.com/store/apps/details?id=" + packageName + ").\r\n\r\n" +
				"Regards,\r\n" +
				"YourFriend.\r\n"
				);
	}

	public static void doAppFeedbackAction (Context context) {
		String emailAddressList[] = {"feedback@samplesoft.example"};
		String emailSubject = String.format("%s - Feedback", context.getString(R.string.app_name));
		// The body starts with blank lines for the user to write in, followed by a rule line above
		// the device details.
		StringBuilder emailText = new StringBuilder("\r\n\r\n\r\n________________\r\n");
		PackageInfo tmpAppPackageInfo;
		try {
			tmpAppPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			emailText.append("Version " + tmpAppPackageInfo.versionName + " Build " + tmpAppPackageInfo.versionCode + "\r\n");
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info the version line is left out; the model, Android release and
			// build lines are still added and the intent is still sent.
			e.printStackTrace();
		}
		emailText.append("Model : " + android.os.Build.MODEL + "\r\n");
		emailText.append("Android : " + Build.VERSION.RELEASE + "\r\n");
		emailText.append("Build : " + Build.DISPLAY);

		Intent feedbackintent = new Intent(android.content.Intent.ACTION_SEND);
		feedbackintent.setType("plain/text");
		feedbackintent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddressList);
		feedbackintent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		feedbackintent.putExtra(android.content.Intent.EXTRA_TEXT, emailText.toString());   
		// A chooser lets the user pick which app sends the message.
		context.startActivity(Intent.createChooser(feedbackintent, "Feedback"));    	
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean handled = false;
		// Every click is logged as a view named after its key, for example /About/pa_share, before
		// the key is matched, even for keys that no branch handles.
		EasyTracker.getTracker().sendView("/About/" + preference.getKey());
		if (preference.getKey().contentEquals("pa_edition")) {
			((MyApplication) this.getApplication()).getInAppBillingService()
					.doPremiumUpgrade(this);
			handled = true;
		} else if (preference.getKey().contentEquals("pa_product")) {
			// Opens the product web page in whatever app handles ACTION_VIEW for that address.
			Intent iWeb = new Intent(Intent.ACTION_VIEW,
					Uri.parse(AboutActivity.ABT_VINDROID_APPS_WEB));
			preference.getContext().startActivity(iWeb);
			handled = true;
		} else if (preference.getKey().contentEquals("pa_app_market_rate")) {
			// If the package lookup fails or no app store is installed, "oratedone" stays unset and
			// the click reports unhandled.
			try {
				PackageInfo tmpAppPackageInfo = preference.getContext()
						.getPackageManager().getPackageInfo(getPackageName(), 0);
				Intent iMarketRate = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id="
								+ tmpAppPackageInfo.packageName));
				// NO_HISTORY keeps the store screen out of the back stack, and
				// CLEAR_WHEN_TASK_RESET clears it when the task is reset.
				iMarketRate.addFlags(
						Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				preference.getContext().startActivity(iMarketRate);
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("oratedone", true).commit();
				handled = true;
			} catch (PackageManager.NameNotFoundException e) {
			} catch (ActivityNotFoundException e) {
			}
		} else if (preference.getKey().contentEquals("pa_market_listing")) {
			Intent iMarketList = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:SampleSoft"));
			iMarketList.addFlags(
					Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			// Unlike rating, a missing store is swallowed here and the click still counts as
			// handled.
			try {
				preference.getContext().startActivity(iMarketList);
			} catch (ActivityNotFoundException e) {
			}
			handled = true;
		} else if (preference.getKey().contentEquals("pa_share")) {
			doAppShareAction(preference.getContext());
			handled = true;
		} else if (preference.getKey().contentEquals("pa_feedback")) {
			doAppFeedbackAction(preference.getContext());
			handled = true;
		} else if (preference.getKey().contentEquals("pa_premium")) {
			// Both dialogs show a raw resource, loaded by name, as web content.
			DialogHelper.webContentDialog(this, "Premium features", 
					UtilsHelper.getRawData(this, "premium"));
			handled = true;
		} else if (preference.getKey().contentEquals("pa_changelog")) {
			DialogHelper.webContentDialog(this, "What's new", 
					UtilsHelper.getRawData(this, "changelog"));
			handled = true;
		}
		// Unmatched keys return false, which lets the default preference handling run.
		return handled;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean r = false;
		switch (item.getItemId()) {
		// The action bar's Up arrow is treated as Back and ends this screen.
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

	public static void doShowAbout(Context context) {
		// Starts this screen with an explicit intent from the given context.
		Intent ia = new Intent(context, AboutActivity.class);
		context.startActivity(ia);
	}
}
