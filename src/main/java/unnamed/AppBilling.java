/*
 * Binds the billing connection to the app: construction is that of BillingManager, and isActivated
 * checks the stored products through the application context.
 */
package unnamed;

import android.app.Activity;

import com.talvenix.running.Program;

/**
 * The app's billing: its activation state comes from the owned products.
 */
public class AppBilling extends BillingManager {
    public AppBilling(Activity activity, BillingEvents.Listener listener) {
        super(activity, listener);
    }

    public static boolean isActivated() {
        // Program.appContext is used only when Purchases.prefs is not set.
        return BillingManager.isActivated(Program.appContext);
    }
}
