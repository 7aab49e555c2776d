package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play Billing's Purchase: a = getOrderId, b = getOriginalJson, c = getProducts,
 * d = getPurchaseState (1 purchased), e = getPurchaseToken.
 */
public final class Purchase {
    private final String originalJson;
    private final JSONObject json;

    Purchase(String originalJson) throws Exception {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String a() {
        return json.optString("orderId");
    }

    public String b() {
        return originalJson;
    }

    public List<String> c() {
        return Collections.singletonList(json.optString("productId"));
    }

    public int d() {
        // Play's JSON says 0 for purchased; the API's state for it is 1.
        return json.optInt("purchaseState", 1) == 0 ? 1 : 2;
    }

    public String e() {
        return json.optString("purchaseToken");
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
