/*
 * Shows online documents inside a WebView by turning each document address into a Google Docs
 * viewer address, while keeping the raw address in mDocUrl for the shortcut, share and open
 * actions. Setup is split across the Lazyinitializer callbacks, and onCreate hands this activity
 * to UtilsHelper.doLazyLoading to run them. doUIsListenersInit must run before
 * doUIsListenersDelayedInit, because the latter loads the launching intent into the WebView.
 * mInitInProgressFlag blocks onResume work and menu handling until doFinalInit clears it. The
 * application's billing helper reports premium state, which decides whether ads and interstitials
 * appear and whether the premium-gated menu actions run.
 */
package com.ixnovex.onlinedocumentviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.ixnovex.common.interfaces.IAPOnChangeListener;
import com.ixnovex.common.interfaces.Lazyinitializer;
import com.ixnovex.common.utils.DialogHelper;
import com.ixnovex.common.utils.UtilsHelper;
import com.ixnovex.common.utils.WebViewHelper;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.Toast;

public class MainActivity extends Activity implements IAPOnChangeListener, Lazyinitializer {

	private ProgressBar mLoadProgress = null;
	private WebView myWebView = null;
	private MenuItem mBackMenuItem = null;

	/**
	 * Theme resource applied in onCreate; onResume compares it with ThemeManager's default theme
	 * to detect a theme change made in settings.
	 */
	private int mThemeID;
	/**
	 * Initial WebView scale in percent, read from settings; onResume reloads the page when the
	 * stored value no longer matches this copy.
	 */
	private int mWebZoomlevel = 100;
	/**
	 * Arms the double-press exit: set on the first back press with no WebView history, cleared
	 * whenever back steps through the history instead.
	 */
	private boolean mBackWebLast = false;

	/**
	 * Stays true from creation until doFinalInit; while it is set, onResume skips its refresh work
	 * and onMenuItemSelected returns false for every item.
	 */
	private boolean mInitInProgressFlag = true;
	/**
	 * Tracks whether doFullScreen has hidden the action bar and ad, so the back key can leave full
	 * screen before doing anything else.
	 */
	private boolean mFullScreenFlag = false;
	private View mAdmob;
	/**
	 * Raw address of the current document, never the viewer address; it is replaced on every
	 * document load and read by the shortcut, share and open actions, and it starts with a preset
	 * address so those actions work before any load.
	 */
	private Uri mDocUrl = Uri.parse("http://download.win2pdf.com/samples/brochure.pdf");

	/*
	* A new document request delivered to the running activity is loaded here.
	*/
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Uses the same loader as the launch intent, so a view request carrying data replaces the
		// current page and updates mDocUrl.
		doLoadURLFromIntent(intent);
	}

	@Override
	public void doGlobalInit() {
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void doUIsListenersInit() {
		// Views are looked up here, so this must run after setContentView in onCreate; every later
		// use of myWebView, mLoadProgress and mAdmob depends on it.
		mLoadProgress = (ProgressBar) findViewById(R.id.load_progress);
		mLoadProgress.setProgress(0);
		mAdmob = findViewById(R.id.adView);

		myWebView = (WebView) findViewById(R.id.main_webview);
		// The stored zoom is kept in mWebZoomlevel so onResume can later tell whether settings
		// changed it.
		mWebZoomlevel = SettingsActivity.getWebZoom(this);

		myWebView.setInitialScale(mWebZoomlevel); // 100 is 100% i.e no zoom
		WebSettings myWebViewSettings = myWebView.getSettings();
		myWebViewSettings.setBuiltInZoomControls(true); // Enable Multitouch if supported
		myWebViewSettings.setJavaScriptEnabled(true);
		myWebViewSettings.setAppCacheEnabled(false);
		myWebViewSettings.setSaveFormData(false);
		myWebViewSettings.setSavePassword(false);
		myWebViewSettings.setBlockNetworkImage(false);
		myWebViewSettings.setPluginState(WebSettings.PluginState.ON);

		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The progress meter disappears when we reach 100%
				mLoadProgress.setProgress(progress);
				// Any value below 100 makes the bar visible again, so a new page load brings back
				// a bar that was hidden at the end of the previous load.
				if (100 == progress) {
					mLoadProgress.setVisibility(View.GONE);
				} else {
					if (mLoadProgress.getVisibility() != View.VISIBLE) {
						mLoadProgress.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		/*
		 * We now set the WebViewClient for supporting whatever the pages request to be loaded
		 * Document URLs are changed to Google docs viewer URLs before being loaded
		 */
		myWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
				// Every load error is shown in a dialog with its code, its description and the
				// failing URL.
				DialogHelper.errorDialog(MainActivity.this, errorCode, description, "URL:" + failingUrl);
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				super.onScaleChanged(view, oldScale, newScale);
				// The new scale is written to settings, where getWebZoom reads it the next time
				// the WebView is set up.
				SettingsActivity.setWebZoom(MainActivity.this, newScale);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the URL itself; returning true means this
				// method has already handled it. Matching uses contains, so a URL is classified by
				// any occurrence of these strings, including one inside its query.
				boolean doFlag = false;
				if (url.contains("https://www.google.com/url") || url.contains("http://www.google.com/url")) {
					// Links routed through Google's redirector are left to the default handling
					doFlag = super.shouldOverrideUrlLoading(view, url);
					EasyTracker.getTracker().sendView("/DocSearchView/");
				} else if (url.contains("https://www.google.com/search") || url.contains("http://www.google.com/search")) {
					// Google search links are left to the default handling
					doFlag = super.shouldOverrideUrlLoading(view, url);
					EasyTracker.getTracker().sendView("/DocSearch/");
				} else if (url.contains("http://docs.google.com/viewer") || url.contains("https://docs.google.com/viewer") || url.contains("about:blank")
						|| url.contains("android_asset/welcome.html")) {
					// The google docs viewer, about:blank and the welcome page are loaded as they are
					doFlag = super.shouldOverrideUrlLoading(view, url);
				} else {
					// Any other url is treated as a document and opened through the google docs viewer
					mDocUrl = Uri.parse(url);
					// Example: a tapped link to a document file is stored in mDocUrl as the raw
					// document, and the WebView loads its viewer address instead; true is returned
					// so the original URL is not loaded as well.
					view.loadUrl(UtilsHelper.getGoogleDocsUrl(url));
					EasyTracker.getTracker().sendView("/DocRedirected2View/");
					doFlag = true;
				}
				return doFlag;
			}
		});
	}

	@Override
	public void doPremiumSetup(boolean activatePremiumServices) {
		((MyApplication) getApplication()).getInAppBillingService().setOnChangeListener(this);
		// Registering here lets purchase changes reach onIAP_Changed; the ad view is then
		// refreshed for the current premium state.
		UtilsHelper.refreshAdView((AdView) findViewById(R.id.adView), activatePremiumServices);
	}

	@Override
	public void doUIsListenersDelayedInit() {
		// Relies on doUIsListenersInit having created the WebView, since the loader calls
		// myWebView.loadUrl.
		doLoadURLFromIntent(getIntent());
	}

	public void doLoadURLFromIntent(Intent intent) {
		// The launcher's MAIN action always shows the bundled welcome page; any other action is
		// counted as a document view, even when it carries no data.
		if (Intent.ACTION_MAIN.equals(intent.getAction())) {
			myWebView.loadUrl("file:///android_asset/welcome.html");
		} else {
			EasyTracker.getTracker().sendView("/DocViewed/");
			if (intent.getData() == null) { // Was launched via other than a ACTION_VIEW intent
				myWebView.loadUrl("file:///android_asset/welcome.html");
			} else {
				// Was launched by ACTION_VIEW intent with the document uri
				mDocUrl = Uri.parse(UtilsHelper.getDocUrl(intent.getData().toString()));
				myWebView.loadUrl(UtilsHelper.getGoogleDocsUrl(mDocUrl.toString()));
			}
		}
	}

	/**
	 * Builds the launch intent for a home screen shortcut: a VIEW action carrying mDocUrl, which
	 * doLoadURLFromIntent turns back into a viewer load when the shortcut is opened.
	 */
	private Intent getURLDisplayIntent(Context context) {
		Intent noteIntent = new Intent(context, MainActivity.class);
		noteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		noteIntent.setAction(Intent.ACTION_VIEW);

		noteIntent.setData(mDocUrl);
		return (noteIntent);
	}

	@Override
	public void doFinalInit() {
		mInitInProgressFlag = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so the layout inflates with it, and the returned
		// id is kept for the change check in onResume.
		mThemeID = SettingsActivity.setupTheme(this);
		setContentView(R.layout.activity_main);

		ActionBar abs = getSupportActionBar();
		abs.setTitle(R.string.app_name);
		abs.setDisplayShowTitleEnabled(true);
		abs.setDisplayUseLogoEnabled(false);
		abs.setDisplayHomeAsUpEnabled(false);

		// The WebView is created only when the lazy loader's init callbacks run, which is why
		// other handlers check mInitInProgressFlag before touching it.
		UtilsHelper.doLazyLoading((MyApplication) getApplication(), this, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.main, menu);
		mBackMenuItem = menu.findItem(R.id.action_back); // We are having this menu for getting visible/invisible based on settings
		// The back item is visible only while the back-navigation setting is on; onResume
		// refreshes this after the user returns from settings.
		mBackMenuItem.setVisible(SettingsActivity.getWebBackNav(this));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mInitInProgressFlag) { // Don't resume until we have completed all init functions
			WebViewHelper.onResume(myWebView);
			UtilsHelper.refreshAdView((AdView) findViewById(R.id.adView), (((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied()));
			((AdView) findViewById(R.id.adView)).resume();

			// A theme change takes precedence, and the zoom check is skipped on that pass.
			if (mThemeID != ThemeManager.getDefaultTheme()) {
				// The theme was changed from the settings, apply it
				mThemeID = SettingsActivity.setupTheme(this, this);
			} else if (mWebZoomlevel != SettingsActivity.getWebZoom(this)) { // The Zoom level was changed, reformat the view
				mWebZoomlevel = SettingsActivity.getWebZoom(this);
				if (myWebView != null) {
					myWebView.setInitialScale(SettingsActivity.getWebZoom(this));
					myWebView.reload(); // Reload so the new zoom level gets applied
				}
			}
			if (mBackMenuItem != null) {
				mBackMenuItem.setVisible(SettingsActivity.getWebBackNav(this));
			}
			((MyApplication) getApplication()).getInAppBillingService().setOnChangeListener(this);
		}
	}

	/**
	 * Unregisters from the billing helper while paused, so onIAP_Changed is not called on a hidden
	 * activity; onResume registers again.
	 */
	@Override
	protected void onPause() {
		((MyApplication) getApplication()).getInAppBillingService().setOnChangeListener(null);
		WebViewHelper.onPause(myWebView);
		((AdView) findViewById(R.id.adView)).pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (myWebView != null) {
			// The destroy call is skipped when setup never created the WebView.
			myWebView.destroy();
		}
		((AdView) findViewById(R.id.adView)).destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only results that the billing helper recognises and handles restart the activity so the
		// new premium state is applied; other results are ignored here.
		if (((MyApplication) getApplication()).getInAppBillingService().handleIAPonActivityResult(requestCode, resultCode, data)) {
			ThemeManager.restart(this, false);
		}
	}

	@Override
	public void onIAP_Changed() {
		UtilsHelper.refreshAdView((AdView) findViewById(R.id.adView), (((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied()));
	}

	@Override
	public boolean onIAP_sku_purchased(String sku, String purchaseToken) {
		// Account specified purchases. Use this sku to identify the product being bought for this account
		return false; // Not used so don't consume it
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		boolean isMenuActionProcessed = true;
		if (mInitInProgressFlag) { // Don't process until we have completed all init functions
			isMenuActionProcessed = false;
		} else {
			switch (item.getItemId()) {
				case R.id.action_back: {
					if (myWebView.canGoBack()) {
						myWebView.goBack();
						// Stepping back shows an interstitial ad only to users without premium.
						if (!((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied()) {
							UtilsHelper.getNewInterstitialAdv(this, getString(R.string.admob_publisher_id));
						}
					}
					break;
				}
				case R.id.action_forward: {
					if (myWebView.canGoForward()) {
						myWebView.goForward();
					}
					break;
				}
				case R.id.action_refresh: {
					myWebView.reload();
					break;
				}
				case R.id.action_fullscreen: {
					// Premium-gated actions run only when isPremiumActivitied(this, true,
					// "option") returns true, while the analytics view is sent whether or not the
					// action ran.
					if ((((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied(this, true, "option"))) {
						doFullScreen(!mFullScreenFlag);
					}
					EasyTracker.getTracker().sendView("/DocFullScreen/");
					break;
				}
				case R.id.action_create_shortcut: {
					if ((((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied(this, true, "option"))) {
						// Note: The document url is used here, not the google docs url
						String tmpURL = mDocUrl.toString();
						// Example: an address ending in /files/report.v2.pdf gives report.v2,
						// because lastIndexOf('.') strips only the last extension; a name with no
						// dot is kept whole.
						String fileName = tmpURL.substring(tmpURL.lastIndexOf('/') + 1, tmpURL.length());
						int extensionIndex = fileName.lastIndexOf('.');
						if (extensionIndex >= 0) {
							fileName = fileName.substring(0, extensionIndex);
						}

						UtilsHelper.createShortcut(this, fileName, Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher), getURLDisplayIntent(this), false);
					}
					EasyTracker.getTracker().sendView("/DocShortcut/");
					break;
				}
				case R.id.action_share: {
					if ((((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied(this, true, "option"))) {
						// Note: The document url is used here, not the google docs url
						String tmpURL = mDocUrl.toString();
						// Unlike the shortcut name, this file name keeps its extension; an address
						// with no slash yields the whole string.
						String fileName = tmpURL.substring(tmpURL.lastIndexOf('/') + 1, tmpURL.length());
						String appName = getString(R.string.app_name);
						String packageName = this.getApplicationContext().getApplicationInfo().packageName;
						UtilsHelper.doAppShareAction(this, "Sharing : " + fileName, "Hi\r\nKindly checkout the document : " + fileName + "\r\nURL : " + tmpURL + "\r\n\r\nThis document is shared using " + appName
								+ " from IxnoVex.\r\nExplore it from Google play right now (https://play.google.com/store/apps/details?id=" + packageName + ").\r\n\r\nRegards,\r\nYourFriend.\r\n");
					}
					EasyTracker.getTracker().sendView("/DocShared/");
					break;
				}
				case R.id.action_open: {
					if ((((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied(this, true, "option"))) {
						// Hands the viewer address of the current document to whatever app handles
						// VIEW intents for it.
						Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UtilsHelper.getGoogleDocsUrl(mDocUrl.toString())));
						startActivity(openIntent);
					}
					EasyTracker.getTracker().sendView("/DocOpen/");
					break;
				}
				case R.id.action_settings:
					Intent i1 = new Intent(this, SettingsActivity.class);
					startActivity(i1);
					break;

				case R.id.action_about:
					AboutActivity.doShowAbout(this);
					break;

				case R.id.action_exit:
					finish();
					break;

				default:
					// Unknown items go to the base handler, and its result is returned.
					isMenuActionProcessed = super.onMenuItemSelected(featureId, item);
					break;
			}
		}
		return (isMenuActionProcessed);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// In full screen the back key only leaves full screen and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mFullScreenFlag) {
				doFullScreen(false);
				return (true);
			} else {
				// With the back menu item enabled in settings, the back key leaves the activity at
				// once instead of walking the WebView history.
				if (SettingsActivity.getWebBackNav(this)) {
					if (!(((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied())) {
						UtilsHelper.getNewInterstitialAdv(this, getString(R.string.admob_publisher_id));
					}
					finish();
				} else {
					// Example with no history: the first press shows the toast and arms
					// mBackWebLast, and the second press finishes; a history step in between
					// disarms it.
					if (myWebView.canGoBack()) {
						mBackWebLast = false;
						myWebView.goBack();
						if (!(((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied())) {
							UtilsHelper.getNewInterstitialAdv(this, getString(R.string.admob_publisher_id));
						}
						return (true);
					} else if (!mBackWebLast) {
						mBackWebLast = true;
						Toast.makeText(MainActivity.this, "Press again to exit", Toast.LENGTH_SHORT).show();
						return (true);
					} else {
						if (!(((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied())) {
							UtilsHelper.getNewInterstitialAdv(this, getString(R.string.admob_publisher_id));
						}
						finish();
					}
				}
			}
		}
		// Reached for other keys and after finish, leaving the event to the base class.
		return (super.onKeyDown(keyCode, event));
	}

	public static void doStartActivity(Context context, boolean createFlag, boolean slient) {
		Intent i = new Intent(context, MainActivity.class);
		// With slient set, the intent carries EXTRA_TEXT and an AutoStarted extra set to true.
		if (slient) {
			i.putExtra(Intent.EXTRA_TEXT, "Slient");
			i.putExtra("AutoStarted", true);
		}
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (createFlag) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(i);
	}

	/**
	 * Returns to this activity without the slient extras.
	 */
	public static void doGoUp(Context context, boolean createFlag) {
		doStartActivity(context, createFlag, false);
	}

	/**
	 * Entering full screen hides the action bar and ad and swaps the window flags. Leaving
	 * reverses the flags and shows the ad again only for users without premium, so a premium user
	 * never gets it back.
	 */
	private void doFullScreen(boolean fullScreen) {
		mFullScreenFlag = fullScreen;
		if (mFullScreenFlag) {
			Toast.makeText(MainActivity.this, "Press back to return from fullscreen", Toast.LENGTH_SHORT).show();
			getSupportActionBar().hide();
			mAdmob.setVisibility(View.GONE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getSupportActionBar().show();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (!(((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied())) {
				mAdmob.setVisibility(View.VISIBLE);
			}
		}
	}
}
