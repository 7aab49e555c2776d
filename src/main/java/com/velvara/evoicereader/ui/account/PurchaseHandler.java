package com.velvara.evoicereader.ui.account;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

import java.util.List;

import crash.CrashReporter;
import app.res.StringIds;

/**
 * Sorts each purchase by its single product id and hands it to the matching subscription, credit
 * or unlock handler.
 */
public class PurchaseHandler extends SfxPurchaseCallbacks {
    @Override
    protected int getPurchaseTitleRes() {
        return StringIds.purchase_title;
    }

    @Override
    protected int getPurchaseMessageRes() {
        return StringIds.purchase_message;
    }

    @Override
    protected void handlePurchase(Purchase purchase) {
        List<String> products = purchase.c();
        // A purchase is routed by one product id, so zero or several ids are reported and the
        // purchase is skipped.
        if (products.size() != 1) {
            CrashReporter.recordException(new Exception("Found a purchase with an unexpected number of products: " + purchase));
            return;
        }
        String product = products.get(0);
        int purchaseState = purchase.d();
        if (isSubscriptionProduct(product)) {
            // Only a subscription in another state reports an error; credit and unlock purchases
            // in another state are silently ignored.
            if (purchaseState == 1) {
                handleSubscription(purchase, 0, false);
            } else {
                reportPurchaseError(8);
            }
        } else if (isCreditProduct(product)) {
            if (purchaseState == 1) {
                handleCreditPurchase(purchase, null, true);
            }
        } else if (isUnlockProduct(product)) {
            if (purchaseState == 1) {
                handleUnlockPurchase(purchase, 0, true);
            }
        } else {
            CrashReporter.recordException(new Exception("Found a purchase with an unexpected product: " + purchase));
        }
    }

    public PurchaseHandler(Activity activity) {
        super(activity);
    }
}
