// Stands in for Google Play Billing (com.android.billingclient:billing).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A purchase the store has taken payment for. */
public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String productId;
    final String productType;
    private final String purchaseToken;
    boolean acknowledged = false;

    Purchase(String productId, String productType, String purchaseToken) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        // Always PURCHASED here, whereas Play Billing can also report PENDING.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
