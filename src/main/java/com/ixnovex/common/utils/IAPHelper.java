/*
 * Wraps the Play in-app billing service (API version 3): binds to it, reads owned products, starts
 * purchases, handles their results and consumes consumable items. When the connection comes up,
 * updateInAppProducts runs. It sets the premium business model from owned items, consumes
 * donations and passes other SKUs to two optional listeners. Purchases started by doBuyInAppItem
 * return through the activity's onActivityResult, which must forward them to
 * handleIAPonActivityResult. That call notifies the listeners and refreshes again. Every method
 * that uses mInAppBillingService assumes the service is already connected.
 */
package com.ixnovex.common.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixnovex.common.interfaces.IAPOnChangeListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPHelper
{

    /**
     * Donation SKUs are consumed when found owned, so they can be bought again.
     */
    public final static String IAP_SKU_DONATE_099  = "donate_099";
    public final static String IAP_SKU_DONATE_249  = "donate_249";
    public final static String IAP_SKU_DONATE_499  = "donate_499";
    /**
     * The premium SKU is never consumed: owning it is what marks the app as premium.
     */
    public final static String IAP_SKU_PREIMUM_UPGRADE = "premium_upgrade";

    /**
     * Request codes passed to startIntentSenderForResult; handleIAPonActivityResult handles only
     * these two.
     */
    public final static int IAP_DONATE_RC_CODE  = 5555;
    public final static int IAP_PREIMUM_RC_CODE  = 5005;

    public enum APP_BUSINESS_MODEL
    {
        APP_BM_FREE ,
        APP_BM_PREIMUM,
        APP_BM_PAID
    }

    /**
     * Starts as free. updateInAppProducts only ever raises it to premium, so once set it stays for
     * the life of this object.
     */
    private APP_BUSINESS_MODEL mAppBusModel     = APP_BUSINESS_MODEL.APP_BM_FREE;

    /**
     * Null until onServiceConnected runs, and set back to null on disconnect.
     */
    private IInAppBillingService mInAppBillingService   = null;
    private ServiceConnection mInAppBillingServiceConn  = null;

    private Context            mcontext         = null;
    /**
     * Replaceable through setOnChangeListener. The application listener is fixed in the
     * constructor, and both receive every callback, the application's first.
     */
    private IAPOnChangeListener mActivityOnChangeListener = null;
    private IAPOnChangeListener mAppOnChangeListener      = null;


    public IAPHelper(Context context, IAPOnChangeListener appListener)
    {
        this.mcontext            = context;
        this.mAppOnChangeListener= appListener;

        mInAppBillingServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                mInAppBillingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,  IBinder service)
            {
                mInAppBillingService = IInAppBillingService.Stub.asInterface(service);
                // Refreshes at once on connect so the premium state is known without waiting for a
                // purchase.
                updateInAppProducts();
            }
        };

        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limits the bind to the Play Store package so no other app can answer the billing action.
        billingIntent.setPackage("com.android.vending");
        context.bindService(billingIntent, mInAppBillingServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void setOnChangeListener(IAPOnChangeListener activityListener)
    {
        this.mActivityOnChangeListener = activityListener;
    }

    /**
     * Unbinds the connection bound in the constructor; call it with the same context before that
     * context goes away.
     */
    public void onTerminate()
    {
        if (mInAppBillingServiceConn != null) { mcontext.unbindService(mInAppBillingServiceConn);}
    }

    public APP_BUSINESS_MODEL getAppBusModel()
    {
        return mAppBusModel;
    }

    public boolean isPremiumActivitied()
    {
        return (APP_BUSINESS_MODEL.APP_BM_PREIMUM == mAppBusModel || APP_BUSINESS_MODEL.APP_BM_PAID == mAppBusModel);
    }

    /**
     * Like the no-argument check, but also records the attempt for analytics and, when upgrade is
     * true, offers the upgrade dialog. It returns false in both cases.
     */
    public boolean isPremiumActivitied(Activity activity, boolean upgrade, String optTitle)
    {
        boolean resFlag = true;
        if (APP_BUSINESS_MODEL.APP_BM_PREIMUM != mAppBusModel && APP_BUSINESS_MODEL.APP_BM_PAID != mAppBusModel)
        {
            EasyTracker.getTracker().sendView("/Premium/Tried/" + optTitle);
            if (upgrade) DialogHelper.upgradeToPremiumDialog(activity, optTitle);
            resFlag = false;
        }

        return resFlag;
    }

    /**
     * consumePurchase is a blocking remote call, so it runs on a new thread. The service reference
     * is captured when the thread is created.
     */
    public void ConsumeSKU(final String purchaseToken)
    {
        class SKUConsumer extends Thread
        {
            private IInAppBillingService mInAppBillingService = null;
            private String mPurchaseToken;

            public SKUConsumer(IInAppBillingService inAppBillingService, String purchaseToken)
            {
                this.mInAppBillingService = inAppBillingService;
                this.mPurchaseToken = purchaseToken;
            }


            @Override
            public void run()
            {
                super.run();
                try
                {
                    mInAppBillingService.consumePurchase(3, mcontext.getPackageName(), mPurchaseToken);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }

        new SKUConsumer(mInAppBillingService, purchaseToken).start();
    }

    public void doBuyInAppItem(Activity activity, int skuResCode, String sku)
    {
        EasyTracker.getInstance().setContext(activity);
        EasyTracker.getTracker().sendView("/IAP/" + sku);
        // Refreshes owned items first so the business model and consumptions are current before
        // the buy intent is requested.
        updateInAppProducts();
        try
        {
            // Asks for a buy intent for an "inapp" SKU with a fixed developer payload. The
            // PendingIntent is read from the BUY_INTENT entry of the returned bundle.
            Bundle buyIntentBundle = mInAppBillingService.getBuyIntent(3, mcontext.getPackageName(), sku, "inapp", "ixnovex/dblrssknvpklsvksbm");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null)
            {
                DialogHelper.errorDialog(activity, 101, "Unable to process your request at this time, " +
                        "Make sure that you are connected to Internet and try again later.", null);
            }
            else
            {
                // skuResCode must be one of the IAP_*_RC_CODE values, or handleIAPonActivityResult
                // will not recognise the result.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), skuResCode, new Intent(), 0, 0, 0);
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        catch (IntentSender.SendIntentException e)
        {
            e.printStackTrace();
        }
    }

    public boolean handleIAPonActivityResult(int requestCode, final int resultCode, final Intent data)
    {
        boolean resFlag = false;
        switch (requestCode)
        {
            case IAP_PREIMUM_RC_CODE:
            case IAP_DONATE_RC_CODE:
                // Both request codes are reported as handled whatever the outcome, so callers know
                // not to process the result themselves.
                resFlag = true;
                // A successful purchase returns RESULT_OK with billing response code 0
                if (resultCode == Activity.RESULT_OK && data.getIntExtra("RESPONSE_CODE", 0) == 0)
                {
                    String purchaseDataString = data.getStringExtra("INAPP_PURCHASE_DATA");
                    try
                    {
                        JSONObject jo = new JSONObject(purchaseDataString);
                        String sku = jo.getString("productId");
                        String purchaseToken = jo.getString("purchaseToken");
                        Toast.makeText(mcontext, "congratulations! you had made an successfull in-app purchase : " + sku, Toast.LENGTH_SHORT).show();
                        // The listeners' return values are ignored here; consuming donations is
                        // left to the refresh that follows.
                        if (mAppOnChangeListener != null) mAppOnChangeListener.onIAP_sku_purchased(sku, purchaseToken);
                        if (mActivityOnChangeListener != null) mActivityOnChangeListener.onIAP_sku_purchased(sku, purchaseToken);
                        updateInAppProducts();
                    }
                    catch (JSONException e)
                    {
                        Log.d("Donate", "Failed to parse purchase data.");
                        e.printStackTrace();
                    }
                }
                break;
        }

        return resFlag;
    }


    private void updateInAppProducts()
    {
        try
        {
            Bundle ownedItems = mInAppBillingService.getPurchases(3, mcontext.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0)
            {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // The SKU list and the purchase-data list are parallel and matched by index i.
                for (int i = 0; i < purchaseDataList.size(); i++)
                {
                    String sku = ownedSkus.get(i);
                    if (sku.equals(IAP_SKU_PREIMUM_UPGRADE))
                    {
                        mAppBusModel = APP_BUSINESS_MODEL.APP_BM_PREIMUM;
                    }
                    else
                    {
                        String purchaseToken = new JSONObject(purchaseDataList.get(i)).optString("purchaseToken");
                        if (sku.equals(IAP_SKU_DONATE_099) || sku.equals(IAP_SKU_DONATE_249) || sku.equals(IAP_SKU_DONATE_499))
                        {
                            ConsumeSKU(purchaseToken);
                        }
                        else
                        {
                            // Any other SKU goes to both listeners, and a true from either one
                            // consumes it. With |= the activity listener is called even when the
                            // application listener already returned true.
                            boolean consumeSkuFlag = false;
                            if (mAppOnChangeListener != null)      consumeSkuFlag = mAppOnChangeListener.onIAP_sku_purchased(sku, purchaseToken);
                            if (mActivityOnChangeListener != null) consumeSkuFlag|= mActivityOnChangeListener.onIAP_sku_purchased(sku, purchaseToken);
                            if (consumeSkuFlag)                    ConsumeSKU(purchaseToken);
                        }
                    }
                }
                // Both listeners are told that purchases changed only after a successful query; on
                // a failed response code, nothing is notified.
                if (mAppOnChangeListener != null)      mAppOnChangeListener.onIAP_Changed();
                if (mActivityOnChangeListener != null) mActivityOnChangeListener.onIAP_Changed();
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts the purchase of the premium SKU with the premium request code, so its result is
     * routed through handleIAPonActivityResult.
     */
    public void doPremiumUpgrade(Activity activity)
    {
        doBuyInAppItem(activity, IAP_PREIMUM_RC_CODE, IAP_SKU_PREIMUM_UPGRADE);
        EasyTracker.getTracker().sendView("/Premium/UpgradeWish");
    }
}
