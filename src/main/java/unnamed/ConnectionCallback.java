/*
 * Records the state of the store connection on its BillingManager, and runs the query that waited
 * for the connection once setup succeeds.
 */
package unnamed;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Marks the manager connected when the store connection is set up, then runs the waiting query.
 */
public class ConnectionCallback implements BillingClientStateListener {
    private final BillingManager manager;
    private final Runnable pending;

    public ConnectionCallback(BillingManager manager, Runnable pending) {
        this.manager = manager;
        this.pending = pending;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // A failed setup leaves connected as it was and drops the pending query.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            return;
        manager.connected = true;
        // pending is null when nothing waits for the connection.
        if (pending != null)
            pending.run();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only the flag is cleared; no reconnect is tried here.
        manager.connected = false;
    }
}
