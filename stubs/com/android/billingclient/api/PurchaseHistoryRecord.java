package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Stand-in for Play Billing's PurchaseHistoryRecord: b = getProducts, c = getPurchaseTime. */
public final class PurchaseHistoryRecord {
    private final String productId;
    private final long purchaseTime;

    PurchaseHistoryRecord(String productId, long purchaseTime) {
        this.productId = productId;
        this.purchaseTime = purchaseTime;
    }

    /**
     * Only ever one product; Play Billing's records may hold several.
     */
    public List<String> b() {
        return Collections.singletonList(productId);
    }

    public long c() {
        return purchaseTime;
    }
}
