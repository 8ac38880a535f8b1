/*
 * A Runnable that is run once the store connects; in mode 2 it refreshes the stored products of
 * its type through the manager.
 */
package unnamed;

/**
 * Refreshes the owned products of one type ("inapp" or "subs") once the store is connected.
 * The mode byte selects the request; 2 asks for the owned products.
 */
public class BillingQuery implements Runnable {
    private final BillingManager manager;
    private final String type;
    private final byte mode;

    public BillingQuery(BillingManager manager, String type, byte mode) {
        this.manager = manager;
        this.type = type;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Any other mode does nothing when run.
        if (mode == 2)
            manager.queryPurchases(type);
    }
}
