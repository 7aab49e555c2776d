/*
 * Drives in-app billing for the account screens through one BillingClient kept in a static field
 * and shared by every instance. It loads product details for display, launches purchase flows and
 * hands purchases from a() and from queryPurchases to the subclass's handlePurchase. Voice credit
 * and sound pack purchases are sent to the app's server on a worker thread and then, on success or
 * on some failures, consumed through the billing client. A 409 conflict is retried up to twice,
 * and other failures get a retry dialog. Every other failure becomes a code that
 * handleResponseCode shows on an AccountBaseActivity. Any operation that finds no client, or one
 * whose c() is false, reconnects first and reruns from the success callback.
 */
package com.velvara.evoicereader.ui.account;

import app.auth.AuthService;
import app.auth.PurchaseApiClient;
import app.auth.SfxApiClient;

import app.errors.NetworkException;
import app.errors.ServerErrorException;
import app.errors.AuthenticationException;

import J1.g_2;
import J1.i_2;

import android.app.Activity;
import android.content.DialogInterface;

import android.app.AlertDialog;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.velvara.evoicereader.App;

import logging.Log;
import crash.CrashReporter;

import app.res.StringIds;
import app.res.StyleIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class SfxPurchaseCallbacks implements g_2 {

    /**
     * Callbacks for queryProducts: both run on the UI thread, and onError receives the
     * billing_error string when connecting or querying fails.
     */
    public interface PurchaseListener {
        void onProductsLoaded(Map<String, PurchaseInfo> productInfoMap);

        void onError(int stringRes);
    }

    /**
     * Display data for one product, filled in handleProductDetails from the product's b(), its
     * one-time offer's a() and the product's a().
     */
    public static class PurchaseInfo {
        public final String name;
        public final String price;
        public final String type;

        public PurchaseInfo(String name, String price, String type) {
            this.name = name;
            this.price = price;
            this.type = type;
        }
    }

    /**
     * Used for dialogs and UI callbacks; messages and purchase notifications only reach it when it
     * is an AccountBaseActivity.
     */
    protected final Activity activity;
    /**
     * Shared by every instance: constructing another instance or calling connectBillingClient ends
     * the current client and replaces it with one built around the newest instance.
     */
    protected static BillingClient billingClient;

    /**
     * Code 0 sends each purchase to handlePurchase, skipping a null list. Any other code logs the
     * order ids and is reported.
     */
    @Override
    public void a(@SuppressWarnings("NullableProblems") BillingResult billingResult,
            List<Purchase> purchases) {
        int responseCode = billingResult.b();
        if (responseCode == 0) {
            // handle purchases
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        } else {
            logPurchases(purchases);
            // Codes other than 7, 4 and 1 collapse to 6. For example, a 5 shows the generic error
            // and is recorded as GENERIC ERROR rather than DEVELOPER_ERROR, while a 7 triggers
            // queryPurchases.
            handleResponseCode(responseCode != 7 && responseCode != 4 && responseCode != 1
                    ? 6 : responseCode);
        }
    }

    /**
     * Called once per purchase from a() and from handleQueriedPurchases.
     */
    protected abstract void handlePurchase(Purchase purchase);

    protected abstract int getGenericErrorStringId();

    protected abstract int getServerErrorStringId();

    // the code is either a billing response code or one of the cloud error codes used below
    protected void handleResponseCode(int responseCode) {

        // Every message branch first checks that the activity is an AccountBaseActivity and
        // otherwise returns without showing anything. Codes 5, 6 and unknown codes are also
        // recorded, and code 4 is recorded only when online.
        switch (responseCode) {
            // These four share billing_error. The workers use -1 for a NetworkException, and a
            // failed connection before a purchase uses 3.
            case -2:
            case -1:
            case 2:
            case 3:
                if (!(activity instanceof AccountBaseActivity)) {
                    return;
                }
                ((AccountBaseActivity) activity).showErrorMessage(StringIds.billing_error);
                return;

            case 1:
                if (!(activity instanceof AccountBaseActivity)) {
                    return;
                }
                ((AccountBaseActivity) activity).showErrorMessage(getGenericErrorStringId());
                return;

            // Connectivity is checked first, so an offline failure shows no_connection and is not
            // recorded.
            case 4:
                if (App.isOnline()) {
                    CrashReporter.recordException(new Exception("Billing error: item unavailable."));
                    if (!(activity instanceof AccountBaseActivity)) {
                        return;
                    }
                    ((AccountBaseActivity) activity).showErrorMessage(StringIds.item_unavailable);
                } else {
                    if (!(activity instanceof AccountBaseActivity)) {
                        return;
                    }
                    ((AccountBaseActivity) activity).showErrorMessage(StringIds.no_connection);
                }
                return;

            case 5:
                CrashReporter.recordException(new Exception("Billing error: DEVELOPER_ERROR."));
                if (!(activity instanceof AccountBaseActivity)) {
                    return;
                }
                ((AccountBaseActivity) activity).showErrorMessage(getGenericErrorStringId());
                return;

            case 6:
                CrashReporter.recordException(new Exception("Billing error: GENERIC ERROR."));
                if (!(activity instanceof AccountBaseActivity)) {
                    return;
                }
                ((AccountBaseActivity) activity).showErrorMessage(getGenericErrorStringId());
                return;

            // Shows nothing and re-queries purchases instead, so the existing ones pass through
            // handlePurchase.
            case 7:
                queryPurchases();
                return;

            // Used here for a ServerErrorException and by the subclass for a sound pack whose
            // state is not 1.
            case 8:
                if (!(activity instanceof AccountBaseActivity)) {
                    return;
                }
                ((AccountBaseActivity) activity).showErrorMessage(getServerErrorStringId());
                return;

            // Codes 0 and -3 are not listed, so they land here too and are recorded as unknown.
            default:
                CrashReporter.recordException(
                        new Exception("Billing error: UNKNOWN ERROR CODE " + responseCode));
                if (!(activity instanceof AccountBaseActivity)) {
                    return;
                }
                ((AccountBaseActivity) activity).showErrorMessage(getGenericErrorStringId());
        }
    }

    /**
     * Classifies by suffix or prefix only. For example, 400000_polly and 200000_neural_polly are
     * both voice products, and an id matching none of the three checks falls to the subclass's
     * unexpected-product branch.
     */
    public boolean isVoiceProduct(String productId) {
        return productId.endsWith("_polly") || productId.endsWith("_azure");
    }

    public boolean isDonation(String productId) {
        return productId.startsWith("donate_");
    }

    public boolean isSoundPack(String productId) {
        return productId.startsWith("sound_pack_");
    }

    /**
     * Without a client whose c() is true, it reconnects and calls itself again from the success
     * callback; a failed connection reports code 3.
     */
    public void startProductPurchase(String productId) {
        if (billingClient == null || !billingClient.c()) {
            connectBillingClient(
                    () -> startProductPurchaseOnConnect(productId),
                    this::onProductPurchaseFailed);
            return;
        }
        // Details are fetched for this single inapp product first, because the flow parameters are
        // built from ProductDetails rather than from the id.
        QueryProductDetailsParams.Product productParams =
                QueryProductDetailsParams.Product.a()
                        .b(productId)
                        .c("inapp")
                        .a();
        QueryProductDetailsParams queryParams =
                QueryProductDetailsParams.a()
                        .setProductList(Collections.singletonList(productParams))
                        .a();
        billingClient.queryProductDetailsAsync(
                queryParams,
                (productDetailsResult, productDetailsList) ->
                        onProductDetailsResult(
                                productId, productDetailsResult, productDetailsList));
    }

    /**
     * Reconnect target, so the query is rebuilt against the new client.
     */
    private void startProductPurchaseOnConnect(String productId) {
        startProductPurchase(productId);
    }

    /**
     * A connection failure before a purchase shows billing_error through code 3.
     */
    private void onProductPurchaseFailed() {
        handleResponseCode(3);
    }

    /**
     * The flow is launched only when the query returned code 0 with exactly one result. An empty
     * list or several results are recorded and reported as code 4, which shows item_unavailable
     * online or no_connection offline.
     */
    private void onProductDetailsResult(
            String productId,
            BillingResult productDetailsResult,
            List<ProductDetails> productDetailsList) {
        if (productDetailsResult.b() == 0 && productDetailsList.size() == 1) {
            ProductDetails productDetails = productDetailsList.get(0);
            BillingFlowParams.ProductDetailsParams productParamsBuilder =
                    BillingFlowParams.ProductDetailsParams.a()
                            .setProductDetails(productDetails)
                            .a();
            BillingFlowParams flowParams =
                    BillingFlowParams.a()
                            .setProductDetailsParamsList(Collections.singletonList(productParamsBuilder))
                            .a();
            billingClient.launchBillingFlow(activity, flowParams);
        } else {
            CrashReporter.recordException(
                    new Exception(
                            "Billing error: could not fetch product details for " + productId));
            handleResponseCode(4);
        }
    }

    /**
     * Loads display data for several products. Without a usable client it reconnects and reruns,
     * and a failed connection reports onError on the UI thread.
     */
    public void queryProducts(List<String> productIds, PurchaseListener purchaseListener) {
        if (billingClient == null || !billingClient.c()) {
            connectBillingClient(
                    () -> queryProductsOnConnect(productIds, purchaseListener),
                    () -> reportErrorOnUiThread(purchaseListener));
            return;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>(
                productIds.size());
        for (String productId : productIds) {
            productList.add(QueryProductDetailsParams.Product.a()
                    .b(productId)
                    .c("inapp")
                    .a());
        }
        QueryProductDetailsParams queryParams =
                QueryProductDetailsParams.a()
                        .setProductList(productList)
                        .a();
        billingClient.queryProductDetailsAsync(
                queryParams,
                (billingResult, productDetailsList) ->
                        handleProductDetails(purchaseListener, billingResult, productDetailsList));
    }

    private void queryProductsOnConnect(List<String> productIds,
            PurchaseListener purchaseListener) {
        queryProducts(productIds, purchaseListener);
    }

    /**
     * Posts onError to the UI thread, the same way handleProductDetails delivers its results.
     */
    private static void reportErrorOnUiThread(PurchaseListener purchaseListener) {
        ThreadUtils.runOnUiThread(() -> reportError(purchaseListener));
    }

    private static void reportError(PurchaseListener purchaseListener) {
        purchaseListener.onError(StringIds.billing_error);
    }

    /**
     * Builds a map keyed by product id and leaves out products whose c() is null. So for three
     * requested ids where one has no one-time offer, the listener gets two entries.
     */
    private static void handleProductDetails(PurchaseListener purchaseListener,
            BillingResult productDetailsResult,
            List<ProductDetails> productDetailsList) {
        if (productDetailsResult.b() == 0) {
            Map<String, PurchaseInfo> map = new HashMap<>(productDetailsList.size());
            for (ProductDetails productDetails : productDetailsList) {
                ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.c();
                if (offer != null) {
                    String productId = productDetails.d();
                    String productName = productDetails.b();
                    String price = offer.a();
                    String productType = productDetails.a();
                    map.put(productId, new PurchaseInfo(productName, price, productType));
                }
            }
            // The map is handed over on the UI thread, as is the error in the other branch.
            ThreadUtils.runOnUiThread(() -> reportProducts(purchaseListener, map));
        } else {
            ThreadUtils.runOnUiThread(() -> reportErrorFromQuery(purchaseListener));
        }
    }

    private static void reportProducts(
            PurchaseListener purchaseListener,
            Map<String, PurchaseInfo> map) {
        purchaseListener.onProductsLoaded(map);
    }

    private static void reportErrorFromQuery(PurchaseListener purchaseListener) {
        purchaseListener.onError(StringIds.billing_error);
    }

    /**
     * Asks the client for inapp purchases and passes each to handlePurchase; if the connection
     * fails it only writes a log, showing nothing.
     */
    public void queryPurchases() {
        if (billingClient == null || !billingClient.c()) {
            connectBillingClient(this::queryPurchases, this::onBillingDisconnected);
        } else {
            i_2 queryParams =
                    i_2.a()
                            .b("inapp")
                            .a();
            billingClient.h(
                    queryParams,
                    (billingResult, purchases) ->
                            handleQueriedPurchases(billingResult, purchases));
        }
    }

    /**
     * Unlike a(), a failure code here reaches handleResponseCode unchanged, so a code such as 5
     * keeps its own branch instead of becoming 6.
     */
    private void handleQueriedPurchases(BillingResult billingResult,
            List<Purchase> purchases) {
        int responseCode = billingResult.b();
        if (responseCode == 0) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            logPurchases(purchases);
            handleResponseCode(responseCode);
        }
    }

    /**
     * Failure callback for background reconnects; it only writes an error log.
     */
    protected void onBillingDisconnected() {
        if (Log.isLoggable("BILLING", 6)) {
            Log.error("BILLING", "Billing client could not not connect.");
        }
    }

    /**
     * Reconnect target, so the consume request is rebuilt against the new client.
     */
    private void retryConsumeVoice(Purchase purchase, JSONObject json, boolean silent) {
        consumeVoiceCreditPurchase(purchase, json, silent);
    }

    /**
     * Consumes the purchase using its e(). The json is carried to onVoiceConsumeResult so the
     * server's reply can reach the activity once consumption succeeds. An exception while building
     * or sending the request is only logged, and the purchase stays unconsumed.
     */
    private void consumeVoiceCreditPurchase(Purchase purchase, JSONObject json,
            boolean silent) {
        if (billingClient == null || !billingClient.c()) {
            connectBillingClient(() -> retryConsumeVoice(purchase, json, silent),
                    this::onBillingDisconnected);
            return;
        }
        try {
            J1.b_2 consumeParams =
                    J1.b_2.b()
                            .b(purchase.e())
                            .a();
            billingClient.a(
                    consumeParams,
                    (billingResult2, otherString) ->
                            onVoiceConsumeResult(silent, json, purchase, billingResult2,
                                    otherString));
        } catch (Exception e) {
            if (Log.isLoggable("BILLING", 6)) {
                Log.error("BILLING", "Billing error: purchase not consumed " + purchase
                        + ". Exception was: " + e.getMessage() + ". Username: "
                        + AuthService.getLoggedInUsername());
            }
        }
    }

    /**
     * Only code 0 forwards json to onPurchaseResponse, and only for non-silent calls. json is null
     * when the server call failed, and every other code is only logged.
     */
    private void onVoiceConsumeResult(boolean silent, JSONObject json, Purchase purchase,
            BillingResult billingResult2, String otherString) {
        int responseCode = billingResult2.b();
        switch (responseCode) {
            case 0:
                if (!silent && activity instanceof AccountBaseActivity) {
                    ((AccountBaseActivity) activity).onPurchaseResponse(json);
                }
                break;
            default:
                if (Log.isLoggable("BILLING", 6)) {
                    Log.error("BILLING", "Billing error: purchase not consumed "
                            + purchase + ". Response Code was: " + responseCode + ". Username: "
                            + AuthService.getLoggedInUsername());
                }
                break;
        }
    }

    /**
     * Starts a new thread for every attempt, including each 409 retry, so the server request and
     * consumption run off the calling thread.
     */
    protected void grantVoiceCreditAsync(Purchase purchase, int retryCount,
            boolean silent) {
        new Thread(() -> grantVoiceCredit(silent, purchase, retryCount)).start();
    }

    /**
     * Notifies the activity, asks the server to credit the purchase from its b(), then consumes
     * it. Each exception type decides on its own whether to consume and which code to report.
     */
    private void grantVoiceCredit(boolean silent, Purchase purchase, int retryCount) {
        int errorCode;
        try {
            if (!silent && activity instanceof AccountBaseActivity) {
                ((AccountBaseActivity) activity).onPurchaseFinished();
            }
            AWSMobileClient mobileClient = AuthService.getMobileClient();
            PurchaseApiClient purchaseClient =
                    new PurchaseApiClient(mobileClient);
            JSONObject response = purchaseClient.acknowledgePurchase(purchase.b());
            CrashReporter.logEvent("CLOUD_TTS_PURCHASE_COMPLETE", null);
            // Consumption follows a successful server reply and passes that reply on for the
            // activity.
            consumeVoiceCreditPurchase(purchase, response, silent);
            return;
        } catch (ApiClientException pre) {
            logFailedPurchase(purchase);
            consumeVoiceCreditPurchase(purchase, null, silent);
            if (silent) {
                return;
            }
            errorCode = 4;
        } catch (ServerErrorException se) {
            logFailedPurchase(purchase);
            if (silent) {
                return;
            }
            errorCode = 8;
        } catch (AuthenticationException se) {
            logFailedPurchase(purchase);
            consumeVoiceCreditPurchase(purchase, null, silent);
            if (silent) {
                return;
            }
            errorCode = 1;
            handleResponseCode(errorCode);
            return;
        } catch (NetworkException ne) {
            logFailedPurchase(purchase);
            if (silent) {
                return;
            }
            errorCode = -1;
        } catch (Exception e) {
            // A 409 conflict is retried on a fresh thread while retryCount is below 2, so one
            // chain makes at most three attempts. For example, counts 0 and 1 retry, and 2 falls
            // through to recording and the dialog.
            if (isConflictError(e.getMessage()) && retryCount < 2) {
                grantVoiceCreditAsync(purchase, retryCount + 1, silent);
                return;
            }
            CrashReporter.recordException(
                    new Exception("Billing error: failed to grant the voice credit from purchase: "
                            + purchase + " to user: "
                            + AuthService.getLoggedInUsername(), e));
            // The dialog needs a live activity, so a destroyed or finishing activity, or a silent
            // grant, ends here after recording.
            if (silent || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            // Posted to the UI thread because this method runs on a worker thread.
            ThreadUtils.runOnUiThread(
                    () -> showRetryDialog(purchase));
            return;
        }
        handleResponseCode(errorCode);
    }

    // true if the server reported an HTTP 409 conflict
    protected boolean isConflictError(String json) {
        // Reads details.error.code from the exception message: {"details":{"error":{"code":409}}}
        // gives true. A message that is not JSON, lacks a key, or holds the code as a string
        // throws inside the try and gives false.
        try {
            JSONObject jsonObject = new JSONObject(json);
            Object details = jsonObject.get("details");
            JSONObject detailsObj = (JSONObject) details;
            Object error = detailsObj.get("error");
            JSONObject errorObj = (JSONObject) error;
            Object code = errorObj.get("code");
            int errorCode = (Integer) code;
            if (errorCode == 409) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * The dialog cannot be cancelled, so the user must choose Retry or Cancel; Cancel shows
     * purchase_not_completed.
     */
    private void showRetryDialog(Purchase purchase) {
        new AlertDialog.Builder(activity, StyleIds.AlertDialogTheme)
                .setPositiveButton(StringIds.retry,
                        (dialog, which) -> onRetryPositive(purchase, dialog,
                                which))
                .setNegativeButton(StringIds.cancel,
                        (dialog, which) -> onErrorDismissed(dialog, which))
                .setCancelable(false).setMessage(StringIds.purchase_retry_message)
                .setTitle(StringIds.voice_credit_purchase_failed).show();
    }

    private void onRetryPositive(Purchase purchase, DialogInterface dialog,
            int which) {
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
        // Retry always restarts with retryCount 0 and not silent, so the activity is notified
        // again and gets a fresh set of three attempts.
        grantVoiceCreditAsync(purchase, 0, false);
    }

    private void onErrorDismissed(DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
        if (!(activity instanceof AccountBaseActivity)) {
            return;
        }
        ((AccountBaseActivity) activity)
                .showErrorMessage(StringIds.purchase_not_completed);
    }

    /**
     * Same consume flow as consumeVoiceCreditPurchase but ending in onSfxConsumeResult. All direct
     * calls pass null json, so a successful non-silent consume calls onPurchaseResponse with null.
     */
    protected void consumeSfxPurchase(Purchase purchase, JSONObject json,
            boolean silent) {
        if (billingClient == null || !billingClient.c()) {
            connectBillingClient(() -> retryConsumeSfx(purchase, json, silent),
                    this::onBillingDisconnected);
            return;
        }
        try {
            J1.b_2 consumeParams =
                    J1.b_2.b()
                            .b(purchase.e())
                            .a();
            billingClient.a(
                    consumeParams,
                    (billingResult2, otherString) ->
                            onSfxConsumeResult(silent, json, purchase, billingResult2,
                                    otherString));
        } catch (Exception e) {
            if (Log.isLoggable("BILLING", 6)) {
                Log.error("BILLING", "Billing error: purchase not consumed " + purchase
                        + ". Exception was: " + e.getMessage() + ". Username: "
                        + AuthService.getLoggedInUsername());
            }
        }
    }

    private void retryConsumeSfx(Purchase purchase, JSONObject json, boolean silent) {
        consumeSfxPurchase(purchase, json, silent);
    }

    private void onSfxConsumeResult(boolean silent, JSONObject json, Purchase purchase,
            BillingResult billingResult2, String otherString) {
        int responseCode = billingResult2.b();
        switch (responseCode) {
            case 0:
                if (!silent && activity instanceof AccountBaseActivity) {
                    ((AccountBaseActivity) activity).onPurchaseResponse(json);
                }
                break;
            default:
                if (Log.isLoggable("BILLING", 6)) {
                    Log.error("BILLING", "Billing error: purchase not consumed " + purchase
                            + ". Response Code was: " + responseCode + ". Username: "
                            + AuthService.getLoggedInUsername());
                }
                break;
        }
    }

    /**
     * Thread launcher for registerSfxPurchase, mirroring grantVoiceCreditAsync.
     */
    protected void registerSfxPurchaseAsync(Purchase purchase, int retryCount,
            boolean silent) {
        new Thread(() -> registerSfxPurchase(silent, purchase, retryCount)).start();
    }

    /**
     * Mirrors grantVoiceCredit with SfxApiClient, except that consumption comes before the
     * completion event is logged and passes null instead of the server's reply. The same exception
     * table decides whether to consume and which code to report.
     */
    private void registerSfxPurchase(boolean silent, Purchase purchase, int retryCount) {
        int errorCode;
        try {
            if (!silent && activity instanceof AccountBaseActivity) {
                ((AccountBaseActivity) activity).onPurchaseFinished();
            }
            AWSMobileClient mobileClient = AuthService.getMobileClient();
            SfxApiClient sfxClient =
                    new SfxApiClient(mobileClient);
            sfxClient.acknowledgePurchase(purchase.b());
            consumeSfxPurchase(purchase, null, silent);
            CrashReporter.logEvent("SFX_PURCHASE_COMPLETE", null);
            return;
        } catch (ApiClientException pre) {
            logFailedPurchase(purchase);
            consumeSfxPurchase(purchase, null, silent);
            if (silent) {
                return;
            }
            errorCode = 4;
        } catch (ServerErrorException se) {
            logFailedPurchase(purchase);
            if (silent) {
                return;
            }
            errorCode = 8;
        } catch (AuthenticationException se) {
            logFailedPurchase(purchase);
            consumeSfxPurchase(purchase, null, silent);
            if (silent) {
                return;
            }
            errorCode = 1;
            handleResponseCode(errorCode);
            return;
        } catch (NetworkException ne) {
            logFailedPurchase(purchase);
            if (silent) {
                return;
            }
            errorCode = -1;
        } catch (Exception e) {
            // Same 409 rule: retryCount 0 and 1 retry, so at most three registration attempts
            // happen before the sound pack dialog.
            if (isConflictError(e.getMessage()) && retryCount < 2) {
                registerSfxPurchaseAsync(purchase, retryCount + 1, silent);
                return;
            }
            CrashReporter.recordException(
                    new Exception("Billing error: failed to register the sfx purchase: "
                            + purchase + " to user: "
                            + AuthService.getLoggedInUsername(), e));
            if (silent || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            ThreadUtils.runOnUiThread(
                    () -> showSfxRetryDialog(purchase));
            return;
        }
        handleResponseCode(errorCode);
    }

    /**
     * Same choice as showRetryDialog, with the sound pack title and registerSfxPurchaseAsync as
     * the retry.
     */
    private void showSfxRetryDialog(Purchase purchase) {
        new AlertDialog.Builder(activity, StyleIds.AlertDialogTheme)
                .setPositiveButton(StringIds.retry,
                        (dialog, which) -> onSfxRetryPositive(purchase, dialog,
                                which))
                .setNegativeButton(StringIds.cancel,
                        (dialog, which) -> onSfxErrorDismissed(dialog, which))
                .setCancelable(false).setMessage(StringIds.purchase_retry_message)
                .setTitle(StringIds.sfx_purchase_failed).show();
    }

    /**
     * Like onRetryPositive, it restarts registration with retryCount 0 and not silent.
     */
    private void onSfxRetryPositive(Purchase purchase, DialogInterface dialog,
            int which) {
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
        registerSfxPurchaseAsync(purchase, 0, false);
    }

    private void onSfxErrorDismissed(DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
        if (!(activity instanceof AccountBaseActivity)) {
            return;
        }
        ((AccountBaseActivity) activity)
                .showErrorMessage(StringIds.purchase_not_completed);
    }

    /**
     * Stores the purchase's a() for crash reports, or the text null purchase when there is no
     * purchase. Any exception is swallowed, so logging cannot interrupt error handling.
     */
    protected void logFailedPurchase(Purchase purchase) {
        try {
            String orderId = "null purchase";
            if (purchase != null) {
                orderId = purchase.a();
            }
            logOrderId(orderId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Joins the order ids, each followed by a comma and a space, so two purchases A and B give "A,
     * B, ". A null or empty list stores no purchases.
     */
    protected void logPurchases(List<Purchase> purchases) {
        try {
            String orderIds = "no purchases";
            if (purchases != null && !purchases.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Purchase purchase : purchases) {
                    if (purchase != null) {
                        sb.append(purchase.a());
                    } else {
                        sb.append("null purchase");
                    }
                    sb.append(", ");
                }
                orderIds = sb.toString();
            }
            logOrderId(orderIds);
        } catch (Exception ignored) {
        }
    }

    /**
     * Both logging helpers write through this single orderId key.
     */
    protected void logOrderId(String orderId) {
        CrashReporter.setCustomKey("orderId", orderId);
    }

    /** Ends the billing connection; the next operation connects again. */
    public void disconnect() {
        if (billingClient != null) {
            billingClient.b();
        }
    }

    /**
     * Calls b() on any existing shared client and builds a new one, then starts a connection. Its
     * first callback runs onSuccess on code 0 and onFailure otherwise, and its second callback
     * also runs onFailure.
     */
    protected void connectBillingClient(Runnable onSuccess, Runnable onFailure) {
        if (billingClient != null) {
            billingClient.b();
        }
        // Built from the application context rather than the activity, with this instance passed
        // to d().
        billingClient = BillingClient
                .newBuilder(App.context)
                .d(this).b()
                .a();

        billingClient.i(new J1.a_2() {
            @Override
            public void a(@SuppressWarnings("NullableProblems") BillingResult billingResult) {
                if (billingResult.b() == 0) {
                    onSuccess.run();
                } else {
                    onFailure.run();
                }
            }

            @Override
            public void b() {
                onFailure.run();
            }
        });
    }

    /**
     * Placeholders for the constructor's eager connection: its outcome needs no action, because
     * every operation reconnects when it finds no usable client.
     */
    private static void noOpConnected() {}
    private static void noOpDisconnected() {}

    public SfxPurchaseCallbacks(Activity activity) {
        this.activity = activity;
        // Connects at once, replacing any client that another instance created.
        connectBillingClient(SfxPurchaseCallbacks::noOpConnected,
                SfxPurchaseCallbacks::noOpDisconnected);
    }

}
