package unnamed;

/**
 * Refreshes the owned products of one type ("inapp" or "subs") once the store is connected.
 */
public class BillingQuery implements Runnable {
    private final BillingManager manager;
    private final String type;

    public BillingQuery(BillingManager manager, String type) {
        this.manager = manager;
        this.type = type;
    }

    @Override
    public void run() {
        manager.queryPurchases(type);
    }
}
