// Stand-in for Google Play Billing's Purchase (see BillingClient): an owned product.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    final String productId;
    final String type;

    Purchase(String productId, String type) {
        this.productId = productId;
        this.type = type;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }
}
