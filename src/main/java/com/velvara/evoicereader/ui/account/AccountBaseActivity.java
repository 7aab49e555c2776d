/*
 * Abstract themed activity base whose subclasses show error messages and receive purchase-finished
 * and purchase-response callbacks.
 */
package com.velvara.evoicereader.ui.account;

import app.dialog.ThemedActivity;

import org.json.JSONObject;

public abstract class AccountBaseActivity extends ThemedActivity {
    public abstract void showErrorMessage(int detailsMessageId);

    public abstract void onPurchaseFinished();

    public abstract void onPurchaseResponse(JSONObject jsonObject);
}
