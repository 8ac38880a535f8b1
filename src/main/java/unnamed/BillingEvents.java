/*
 * Declares the callbacks a billing screen receives: product details, a failed purchase, and
 * refreshed owned products.
 */
package unnamed;

/**
 * Events of the billing connection that a screen listens to.
 */
public class BillingEvents {
    public interface Listener {
        void onProductDetails(ProductInfo skuDetails);

        void onPurchaseError(String sku);

        void onPurchasesUpdated();
    }
}
