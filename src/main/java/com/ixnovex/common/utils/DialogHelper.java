/*
 * Shows the app's modal dialogs: plain info and error notices, yes/no questions, the
 * premium-upgrade prompt, HTML content in a WebView, and the startup sequence. infoDialog is the
 * base for errorDialog and the welcome notice, and webContentDialog renders the premium-thanks and
 * changelog pages loaded through UtilsHelper.getRawData. doStartupDialog keeps its state in the
 * default shared preferences under the keys oVersionCode, opremiumshown, oratedone and ousagecnt,
 * and reads the premium state from the billing object the application holds. Upgrade and purchase
 * actions are passed to that billing object through doPremiumUpgrade.
 */
package com.ixnovex.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixnovex.onlinedocumentviewer.MyApplication;
import com.ixnovex.onlinedocumentviewer.R;
import com.ixnovex.onlinedocumentviewer.SettingsActivity;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.TextView;

@SuppressLint("SetJavaScriptEnabled")
public class DialogHelper
{
    public static void infoDialog(final Activity activity, String title, String message)
    {
        // A dialog cannot be shown for an activity that is already finishing, so the call then
        // does nothing. The same guard is used in questionDialog and upgradeToPremiumDialog.
        if (!activity.isFinishing())
        {
            // The message goes in a TextView set as the dialog's custom view; setPadding takes
            // pixels, so the 16/8 spacing does not scale with screen density.
            TextView txtMessage = new TextView(activity);
            txtMessage.setText(message);
            txtMessage.setPadding(16, 8, 16, 8);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setView(txtMessage);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            // A null listener means the button only closes the dialog.
            builder.setPositiveButton(activity.getString(android.R.string.ok), null);
            builder.create().show();
        }
    }

    /**
     * Only the positive button gets a handler; the negative button just closes the dialog, so
     * cancelling has no side effects.
     */
    public static void questionDialog(final Activity activity, String title, String message,
                                      String posBtnCap, String negBtnCap,
                                      DialogInterface.OnClickListener posBtnClkHandler)
    {
        if (!activity.isFinishing())
        {
            TextView txtMessage = new TextView(activity);
            txtMessage.setText(message);
            txtMessage.setPadding(16, 8, 16, 8);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setView(txtMessage);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(posBtnCap, posBtnClkHandler);
            builder.setNegativeButton(negBtnCap, null);
            builder.create().show();
        }
    }

    public static void upgradeToPremiumDialog(final Activity activity, String optTitle)
    {
        if (!activity.isFinishing())
        {
            TextView txtMessage = new TextView(activity);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // optTitle is placed into the sentence as given: for example "Export" gives "This
            // Export is available only in the premium edition."
            txtMessage.setText("This " + optTitle + " is available only in the premium edition.\n\n" +
                    "Do you want to upgrade now?");
            txtMessage.setPadding(16, 8, 16, 8);
            builder.setTitle("Premium upgrade");
            builder.setView(txtMessage);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener()
            {
                // Starts the premium purchase flow through the application's billing object; the
                // result comes back to the activity's onActivityResult.
                public void onClick(DialogInterface arg0, int arg1)
                {
                    ((MyApplication) activity.getApplication()).getInAppBillingService().doPremiumUpgrade(activity);
                }
            });
            builder.setNegativeButton(activity.getString(android.R.string.no), null);
            builder.create().show();
        }
    }

    public static void errorDialog(Activity activity, int errorCode, String errMsg, String errMsgExtra)
    {
        // Example: errorCode 101, errMsg "No connection" and a null extra give "Error #101: No
        // connection"; a non-null extra is added after a blank line.
        String tmpErrorMessage = "Error #" + errorCode + ": " + errMsg;
        if (errMsgExtra != null)
        {
            tmpErrorMessage += "\n\n" + errMsgExtra;
        }

        infoDialog(activity, "Oops! Error!!", tmpErrorMessage);
    }

    public static void webContentDialog(final Context context, String title, String webcontent)
    {
        // Unlike the other dialogs, this one takes a plain Context and renders its text as HTML
        // instead of plain text.
        final WebView webView = new WebView(context);
        webView.loadData(webcontent, "text/html", "UTF-8");
        // JavaScript has to be enabled so the javascript: URL in onPageFinished can recolour the
        // page.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // The theme is checked only after the page has loaded, because the script needs
                // document.body to exist. Only the exact text "Dark" switches to a black
                // background with white text.
                if (SettingsActivity.getThemeText(view.getContext()).contentEquals("Dark"))
                {
                    webView.loadUrl("javascript:document.body.style.backgroundColor = '#000000';" +
                            "document.body.style.color='#FFFFFF';");
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(webView);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(context.getString(android.R.string.ok), null);
        builder.create().show();
    }

    /**
     * Shows at most one dialog per call. The branches run in a fixed order: welcome on first run,
     * premium thanks, what's new, then the rating prompt.
     */
    public static void doStartupDialog(final Activity activity)
    {
        int oldVerCode = PreferenceManager.getDefaultSharedPreferences(activity).getInt("oVersionCode", 0);
        int currentVerCode = UtilsHelper.getCurrentVersionCode(activity);

        // A stored version code of 0 (the default when the key is missing) counts as a first run.
        // The current code is saved so the welcome appears only once.
        if (oldVerCode == 0)
        {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("oVersionCode", currentVerCode).commit();
            infoDialog(activity, "Welcome", "Welcome!" +
                    " Thanks for choosing our app.\n\n" +
                    "Please feel free to explore the options and functionality of this app. " +
                    "For more features, You can upgrade to premium edition if you haven't done so.\n\n" +
                    "We will be more than happy to receive your feedback.\n\nEnjoy!!");
        }
        else if (((MyApplication) activity.getApplication()).getInAppBillingService().isPremiumActivitied() &&
                !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("opremiumshown", false))
        {
            // The flag is saved before the dialog is shown, so the thanks appears once.
            // oVersionCode is not updated here, so after an upgrade that also changed the version,
            // the changelog follows on the next call.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("opremiumshown", true).commit();
            String addMsg = "<B>Thanks for upgrading to premium edition.</B> You had made a right choice!";
            addMsg += "<BR><BR>Now you can enjoy the below premium features";
            webContentDialog(activity, "Upgraded to Premium edition", addMsg + UtilsHelper.getRawData(activity, "premium"));
        }
        else if (oldVerCode != UtilsHelper.getCurrentVersionCode(activity))
        {
            // Reached only when premium thanks is not due, so a version change is reported once
            // and then recorded.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("oVersionCode", currentVerCode).commit();
            webContentDialog(activity, "What's new", UtilsHelper.getRawData(activity, "changelog"));
        }

        else if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("oratedone", false))
        {
            // The counter starts at 1 when missing and wraps modulo 10. Stored values go 2, 3 … 9
            // and then 0, which shows the prompt. The first prompt therefore comes on the ninth
            // counted launch and then every tenth.
            int usageCnt = PreferenceManager.getDefaultSharedPreferences(activity).getInt("ousagecnt", 1);
            usageCnt = (usageCnt + 1) % 10;
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("ousagecnt", usageCnt).commit();

            if (usageCnt == 0)
            {
                EasyTracker.getTracker().sendView("/About/pa_app_market_rate/dialog");
                TextView txtMessage = new TextView(activity);

                txtMessage.setText("We hope that you are enjoying " + activity.getString(R.string.app_name) + " app, " +
                        "Would you mind taking a momment to rate it on Google Play?\n\n" +
                        "Your ratings and comments will make a meaningful difference to us! It will take less than a minute.\n\n" +
                        "We appreciate your support.\n\nDo you want to rate now?");
                txtMessage.setPadding(16, 8, 16, 8);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Rate on Google Play");
                builder.setView(txtMessage);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton("Rate", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        EasyTracker.getTracker().sendView("/About/pa_app_market_rate/rate");
                        // The flag is saved before the store is opened, so the prompt stops even
                        // if no store app can handle the intent.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("oratedone", true).commit();
                        try
                        {
                            PackageInfo tmpAppPackageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                            Intent iMarketRate = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + tmpAppPackageInfo.packageName));
                            // NO_HISTORY keeps the store page out of the back stack after the user
                            // leaves it. CLEAR_WHEN_TASK_RESET drops it when the task is reset.
                            iMarketRate.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            activity.startActivity(iMarketRate);
                        }
                        catch (PackageManager.NameNotFoundException e) { /* do nothing */ }
                        catch (ActivityNotFoundException e) { /* no app store installed */ }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        EasyTracker.getTracker().sendView("/About/pa_app_market_rate/cancel");
                        // Cancel also sets oratedone, so declining ends the prompts for good, just
                        // as rating does.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("oratedone", true).commit();
                    }
                });
                // Later changes no preference, so the counter keeps cycling and the prompt comes
                // back ten counted launches later.
                builder.setNeutralButton("Later", null);
                builder.create().show();
            }
        }
    }
}
