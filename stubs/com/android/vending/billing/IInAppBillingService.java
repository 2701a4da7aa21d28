// Stand-in for Google Play's in-app billing service interface (com.android.vending's AIDL), not
// served here. Shaped like the AIDL output; no billing service is bound, so the app stays unpaid.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * As AIDL's: null for null, the service itself for a binder of this process, otherwise a
         * proxy.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInAppBillingService) {
                return (IInAppBillingService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Speaks to no store: every call answers RESULT_BILLING_UNAVAILABLE (3), with no purchases
         * and no buy intent.
         */
        private static class Proxy implements IInAppBillingService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                return unavailable();
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                    String continuationToken) {
                return unavailable();
            }

            private static Bundle unavailable() {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 3);
                return bundle;
            }
        }
    }
}
