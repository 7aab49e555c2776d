/*
 * Supplies the error strings and decides, by product id, what happens to each purchase the base
 * class reports. Voice credit is granted silently and donations are consumed silently. Sound packs
 * are registered with the server without silencing, so the activity is notified.
 */
package com.velvara.evoicereader.ui.account;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

import java.util.List;

import app.res.StringIds;

import crash.CrashReporter;

public class SfxBillingHelper extends SfxPurchaseCallbacks {

    @Override
    protected int getGenericErrorStringId() {
        return StringIds.generic_error;
    }

    @Override
    protected int getServerErrorStringId() {
        return StringIds.server_error;
    }

    @Override
    protected void handlePurchase(Purchase purchase) {
        // Exactly one product per purchase is required; any other count is recorded and the
        // purchase is left untouched.
        List<String> products = purchase.c();
        if (products.size() != 1) {
            // this should never happen
            CrashReporter.recordException(
                    new Exception("Found a purchase with an unexpected number of products: " + purchase));
            return;
        }
        String productId = products.get(0);
        // 1 means the purchase is completed
        int purchaseState = purchase.d();
        // Only purchases whose d() is 1 are acted on; for voice and donation ids any other state
        // is ignored here.
        if (isVoiceProduct(productId)) {
            if (purchaseState == 1) {
                grantVoiceCreditAsync(purchase, 0, true);
            }
        } else if (isDonation(productId)) {
            if (purchaseState == 1) {
                consumeSfxPurchase(purchase, null, true);
            }
        } else if (isSoundPack(productId)) {
            if (purchaseState == 1) {
                registerSfxPurchaseAsync(purchase, 0, false);
            } else {
                // A sound pack in any other state shows the server error string through code 8.
                handleResponseCode(8);
            }
        } else {
            CrashReporter.recordException(
                    new Exception("Found a purchase with an unexpected product: " + purchase));
        }
    }

    public SfxBillingHelper(Activity activity) {
        super(activity);
    }
}
