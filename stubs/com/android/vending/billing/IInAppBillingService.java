/*
 * Stand-in for Google Play's in-app billing interface (IInAppBillingService.aidl, version 3),
 * written from the app's calls and holding only those. Play's service is the host's; under the
 * app's Android host it is InAppBillingServiceStandIn, which runs in the app's own process.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service's interface, when it runs in this process; null otherwise.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			// Unlike the AIDL-generated class, which wraps a binder from another process in a
			// proxy, this stub gives null then.
			return obj == null ? null : (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
