// Stand-in for Google Play Billing's BillingClient (com.android.billingclient, not served by any
// registry). Billing is a store service and is not rebuilt: this client always answers "unpaid".
// It owns nothing and sells nothing; only a test's own call to recordTestPurchase adds an owned
// product.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    private static final List<Purchase> owned = new ArrayList<>();

    /** Test hook: the only way a purchase comes to exist. */
    public static void recordTestPurchase(String productId, String type) {
        owned.add(new Purchase(productId, type));
    }

    /** Test hook: forgets every recorded purchase. */
    public static void clearTestPurchases() {
        owned.clear();
    }

    /**
     * The context is ignored here; the real client uses it to bind to the Play Store billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Connects at once, on the main thread, as the store's service would call back. */
    public void startConnection(final BillingClientStateListener stateListener) {
        // This always reports OK and never calls onBillingServiceDisconnected. The real client can
        // fail to connect, and can report a lost service later.
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void queryPurchasesAsync(final String type, final PurchasesResponseListener responseListener) {
        final List<Purchase> result = new ArrayList<>();
        for (Purchase p : owned)
            if (p.type.equals(type))
                result.add(p);
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), result);
            }
        });
    }

    /** No product is for sale here: the purchase flow ends unpaid. */
    public BillingResult launchBillingFlow(Activity activity, String productId) {
        final BillingResult result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onPurchasesUpdated(result, null);
            }
        });
        return result;
    }
}
