/*
 * Shared helpers: reading raw text resources and the app's version code, running an activity's
 * staged start-up, and making launcher shortcuts and share intents. They also convert between
 * direct document URLs and Google Docs viewer URLs, and load banner and interstitial ads.
 * doLazyLoading ties the start-up together: it calls the application's lazy setup, then runs the
 * activity's Lazyinitializer steps in a fixed order, then the startup dialog.
 */
package com.ixnovex.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ixnovex.common.interfaces.Lazyinitializer;
import com.ixnovex.onlinedocumentviewer.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.holoeverywhere.app.Activity;

public class UtilsHelper
{
    /**
     * Looks up a raw resource by name (for example "changelog" refers to the raw resource with
     * that name). It returns null if the resource does not exist or cannot be read. Every line,
     * including the last, ends in '\n'.
     */
    public static String getRawData(Context context, String fileName)
    {
        String resFlie = null;
        try
        {
            String packageName  = context.getApplicationContext().getPackageName();
            Resources resources = context.getApplicationContext().getResources();
            int resourceId      = resources.getIdentifier(fileName, "raw", packageName);
            if (resourceId != 0)
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(resources.openRawResource(resourceId), "UTF-8"));

                StringBuffer data = new StringBuffer();

                String line;
                while ((line = reader.readLine()) != null) data.append(line).append('\n');
                reader.close();

                resFlie = data.toString();
            }
        }
        catch (IOException e) { /* do nothing */ }
        return resFlie;
    }

    /**
     * Returns 0 if the package lookup fails, the same value doStartupDialog treats as no stored
     * version.
     */
    public static int getCurrentVersionCode(Context context)
    {
        int resVerCode = 0;
        try
        {
            PackageInfo tmpAppPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            resVerCode = tmpAppPackageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) { /* do nothing */ }

        return resVerCode;
    }

    /**
     * onPreExecute runs doLazyCreate on the UI thread. The background loop then publishes 6 down
     * to 1 with a 100 ms sleep after each, and each value runs one Lazyinitializer step on the UI
     * thread, in order and about 100 ms apart. The activity must implement Lazyinitializer, or the
     * cast fails.
     */
    public static void doLazyLoading(final MyApplication myApplication, final Activity activity, final boolean isMainActivity)
    {
        new AsyncTask<Void, Integer, Void>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                myApplication.doLazyCreate();
            }

            @Override
            protected Void doInBackground(Void... unused)
            {
                for (int i = 6; i > 0; i--)
                {
                    publishProgress(i);
                    try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace();}
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... param)
            {
                super.onProgressUpdate(param);

                switch (param[0])
                {
                    case 6: ((Lazyinitializer)activity).doGlobalInit(); break;
                    case 5: ((Lazyinitializer)activity).doUIsListenersInit(); break;
                    // The premium state passed here is only as current as the billing object's
                    // last refresh.
                    case 4: ((Lazyinitializer)activity).doPremiumSetup(myApplication.getInAppBillingService().isPremiumActivitied()); break;
                    case 3: ((Lazyinitializer)activity).doUIsListenersDelayedInit(); break;
                    case 2: ((Lazyinitializer)activity).doFinalInit(); break;
                    // The startup dialog comes last, and only for the main activity, after all
                    // initialisation steps have run.
                    case 1: if (isMainActivity) DialogHelper.doStartupDialog(activity); break;
                    default:
                }
            }
        }.execute((Void) null);
    }

    /**
     * Returns null when intent is null. When getResult is false, the install-shortcut broadcast is
     * sent and null is returned; otherwise the intent is returned unsent for the caller to use.
     */
    public static Intent createShortcut(Context context, String shortcutName, Intent.ShortcutIconResource shortcutIconResource, Intent intent, boolean getResult)
    {
        if (intent == null) return(null);

        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIconResource );
        // Asks the launcher not to add a second shortcut with the same name.
        shortcutIntent.putExtra("duplicate", false);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

        if (!getResult) { context.sendBroadcast(shortcutIntent); shortcutIntent = null; }

        return(shortcutIntent);
    }

    public static void doAppShareAction(Context context, String subject, String message)
    {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        if (subject != null) sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(sharingIntent, "Share using"));
    }

    public static String getGoogleDocsUrl(String url)
    {
        String newurl = url;
        if (!newurl.startsWith("http://docs.google.com/viewer?url=")) newurl = "http://docs.google.com/viewer?url=" + Uri.encode(url);
        return(newurl);
    }

    public static String getDocUrl(String url)
    {
        String strResult = url;

        // Removes every occurrence of the viewer prefix anywhere in the string, and nothing else.
        strResult = strResult.replace("http://docs.google.com/viewer?url=", "");

        return(strResult);
    }

    public static void refreshAdView(AdView adView, boolean hideFlag)
    {

        // Showing and hiding work on the ad's parent view, so any other content in that container
        // is hidden with it.
        if (hideFlag)
        {
            ((View) adView.getParent()).setVisibility(View.GONE);
        }
        else
        {
            ((View) adView.getParent()).setVisibility(View.VISIBLE);
            // Load a new ad.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            adView.loadAd(adRequest);
        }
    }

    public static InterstitialAd getNewInterstitialAdv(Context context, String admobPublisherID)
    {
        final InterstitialAd tmpInterstitial = new InterstitialAd(context);
        tmpInterstitial.setAdUnitId(admobPublisherID);
        tmpInterstitial.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
                // Shows the interstitial as soon as it loads, so calling this method is enough to
                // display an ad. The returned object needs no further calls.
                tmpInterstitial.show();
            }
        });

        tmpInterstitial.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
        return tmpInterstitial;
    }
}
