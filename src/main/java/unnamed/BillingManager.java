/*
 * Wraps one BillingClient per screen and keeps the owned product ids on disk, so activation can be
 * checked without the store. A purchase update triggers a fresh query of both product types. Each
 * query result replaces that type's stored set and then notifies the listener, so isActivated
 * reflects the store's latest answer.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the store connection of one screen. Owned products are kept in Purchases.prefs, one
 * "<type>" string set per product type, so the app knows its activation state offline.
 */
public class BillingManager implements PurchasesUpdatedListener {
    public BillingClient client;
    /**
     * Set by ConnectionCallback when setup finishes OK, and cleared on disconnect.
     */
    public boolean connected;
    public final BillingEvents.Listener listener;

    public BillingManager(Activity activity, BillingEvents.Listener listener) {
        this.listener = listener;
        client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    /**
     * True when any in-app product or subscription is owned.
     */
    public static boolean isActivated(Context context) {
        SharedPreferences prefs = Purchases.prefs;
        // When Purchases.prefs is not set, the "spurchases" preferences are read directly.
        if (prefs == null)
            prefs = context.getSharedPreferences("spurchases", Context.MODE_PRIVATE);
        // Example: inapp empty and subs {"pro"} gives true; both empty or unset gives false.
        return !prefs.getStringSet(BillingClient.INAPP, new HashSet<String>()).isEmpty()
                || !prefs.getStringSet(BillingClient.SUBS, new HashSet<String>()).isEmpty();
    }

    /**
     * Replaces the stored products of this type with the owned ones the store reports.
     */
    public void queryPurchases(final String type) {
        client.queryPurchasesAsync(type, (result, purchases) -> {
            // On any store error the stored set is kept, so a device that is offline still counts
            // as activated.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                return;
            Set<String> skus = new HashSet<>();
            // A purchase may list several product ids; all of them are collected.
            for (Purchase purchase : purchases)
                skus.addAll(purchase.getProducts());
            // The set is replaced, not merged, so a product no longer owned drops out. This needs
            // Purchases.prefs to be set.
            Purchases.prefs.edit().putStringSet(type, skus).apply();
            // The listener is called once per type, so a full refresh calls it twice.
            listener.onPurchasesUpdated();
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The purchases passed in are not stored themselves; both types are queried again, so the
        // stored sets match the store's full list.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            queryPurchases(BillingClient.INAPP);
            queryPurchases(BillingClient.SUBS);
        } else {
            // Cancellation, any other failure, and an OK without a list all report an error with
            // no product id.
            listener.onPurchaseError(null);
        }
    }
}
