/*
 * A plain holder for a store product's id, its price string and its currency code.
 */
package unnamed;

/**
 * A product offered by the store, with its price.
 */
public class ProductInfo {
    public String sku;
    public String price;
    public String currencyCode;
}
