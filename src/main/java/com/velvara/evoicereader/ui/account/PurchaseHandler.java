package com.velvara.evoicereader.ui.account;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

import java.util.List;

import crash.CrashReporter;
import app.res.StringIds;

/**
 * Sorts each purchase by its single product id and hands it to the matching voice credit, donation
 * or sound pack handler.
 */
public class PurchaseHandler extends SfxPurchaseCallbacks {
    @Override
    protected int getGenericErrorStringId() {
        return StringIds.purchase_title;
    }

    @Override
    protected int getServerErrorStringId() {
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
        if (isVoiceProduct(product)) {
            // Only voice credit in another state reports an error; donations and sound packs
            // in another state are silently ignored.
            if (purchaseState == 1) {
                grantVoiceCreditAsync(purchase, 0, false);
            } else {
                handleResponseCode(8);
            }
        } else if (isDonation(product)) {
            if (purchaseState == 1) {
                consumeSfxPurchase(purchase, null, true);
            }
        } else if (isSoundPack(product)) {
            if (purchaseState == 1) {
                registerSfxPurchaseAsync(purchase, 0, true);
            }
        } else {
            CrashReporter.recordException(new Exception("Found a purchase with an unexpected product: " + purchase));
        }
    }

    public PurchaseHandler(Activity activity) {
        super(activity);
    }
}
