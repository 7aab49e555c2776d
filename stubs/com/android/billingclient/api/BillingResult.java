package com.android.billingclient.api;

/** Stand-in for Play Billing's BillingResult (b = getResponseCode: 0 OK, 1 user canceled, 4 unavailable, 7 owned). */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int b() {
        return responseCode;
    }
}
