package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import J1.a_2;
import J1.b_2;
import J1.c_2;
import J1.d_2;
import J1.e_2;
import J1.f_2;
import J1.g_2;
import J1.h_2;
import J1.i_2;

/**
 * Stand-in for Google Play Billing's BillingClient, under the names the app uses
 * (newBuilder(ctx).d(listener).b().a(); c = isReady, b = endConnection, i = startConnection,
 * a = consumeAsync, h = queryPurchasesAsync, g = queryPurchaseHistoryAsync). It answers unpaid:
 * every product the app asks for exists, with a listing made from its id; no purchase is owned;
 * a purchase flow ends with USER_CANCELED and no purchase. Only a test's own call to
 * {@link #markPaidForTest} makes the next flow for that product end paid. The store lives in this
 * process's memory. Setup and purchase results come on the main thread, query results on a worker
 * thread, as with Play.
 */
public final class BillingClient {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "billing");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();
    private static final List<PurchaseHistoryRecord> HISTORY = new ArrayList<>();
    private static final Map<String, String> ISSUED = new LinkedHashMap<>();
    private static final Set<String> PAID_FOR_TEST = new HashSet<>();

    private final String packageName;
    private final Handler main = new Handler(Looper.getMainLooper());
    private g_2 purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(Context context, g_2 listener) {
        this.packageName = context.getPackageName();
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests only: the next purchase flow for this product ends paid. */
    public static synchronized void markPaidForTest(String productId) {
        PAID_FOR_TEST.add(productId);
    }

    /**
     * What Play's server answers a backend that checks a purchase: whether this token was issued
     * for a paid purchase of this product.
     */
    public static synchronized boolean verifyPurchase(String purchaseToken, String productId) {
        return productId != null && productId.equals(ISSUED.get(purchaseToken));
    }

    public boolean c() {
        return ready;
    }

    public void b() {
        ready = false;
        purchasesUpdatedListener = null;
    }

    public void i(a_2 listener) {
        main.post(() -> {
            ready = true;
            listener.a(new BillingResult(0));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, d_2 listener) {
        WORKER.execute(() -> {
            List<ProductDetails> details = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                if ("inapp".equals(product.productType)) {
                    details.add(listing(product.productId));
                }
            }
            listener.a(new BillingResult(ready ? 0 : -1), details);
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(-1);
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.d();
        g_2 listener = purchasesUpdatedListener;
        int code;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            if (ownedProduct(productId)) {
                code = 7;
            } else if (PAID_FOR_TEST.remove(productId)) {
                code = 0;
                purchases = Collections.singletonList(pay(productId));
            } else {
                code = 1;
            }
        }
        int result = code;
        List<Purchase> bought = purchases;
        main.post(() -> {
            if (listener != null) {
                listener.a(new BillingResult(result), bought);
            }
        });
        return new BillingResult(0);
    }

    public void a(b_2 params, c_2 listener) {
        WORKER.execute(() -> {
            Purchase consumed;
            synchronized (BillingClient.class) {
                consumed = OWNED.remove(params.getPurchaseToken());
            }
            listener.a(new BillingResult(consumed != null ? 0 : 8), params.getPurchaseToken());
        });
    }

    public void h(i_2 params, f_2 listener) {
        WORKER.execute(() -> {
            List<Purchase> owned;
            synchronized (BillingClient.class) {
                owned = new ArrayList<>(OWNED.values());
            }
            listener.a(new BillingResult(0), owned);
        });
    }

    public void g(h_2 params, e_2 listener) {
        WORKER.execute(() -> {
            List<PurchaseHistoryRecord> history;
            synchronized (BillingClient.class) {
                history = new ArrayList<>(HISTORY);
            }
            listener.a(new BillingResult(0), history);
        });
    }

    private static boolean ownedProduct(String productId) {
        for (Purchase p : OWNED.values()) {
            if (p.c().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    private Purchase pay(String productId) {
        try {
            long now = System.currentTimeMillis();
            String token = UUID.randomUUID().toString();
            String json = new JSONObject().put("orderId", "GPA.LOCAL-" + now)
                    .put("packageName", packageName).put("productId", productId)
                    .put("purchaseTime", now).put("purchaseState", 0)
                    .put("purchaseToken", token).put("quantity", 1).put("acknowledged", false)
                    .toString();
            Purchase purchase = new Purchase(json);
            OWNED.put(token, purchase);
            ISSUED.put(token, productId);
            HISTORY.add(new PurchaseHistoryRecord(productId, now));
            return purchase;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's listing of a product, made from its id. */
    private static ProductDetails listing(String id) {
        String digits = id.replaceAll("\\D", "");
        if (id.startsWith("donate_")) {
            return new ProductDetails(id, "Donation", "A donation of " + digits, "€" + digits + ".00");
        } else if (id.startsWith("sound_pack_")) {
            String pack = id.substring("sound_pack_".length()).replace('_', ' ');
            return new ProductDetails(id, pack, "Sound pack: " + pack, "€0.99");
        } else if (!digits.isEmpty()) {
            long chars = Long.parseLong(digits);
            return new ProductDetails(id, chars + " characters", "Voice credit",
                    String.format(java.util.Locale.US, "€%.2f", chars / 100000.0));
        }
        return new ProductDetails(id, id, id, "€1.00");
    }

    /** d = setListener, b = enablePendingPurchases, a = build. */
    public static final class Builder {
        private final Context context;
        private g_2 listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder d(g_2 listener) {
            this.listener = listener;
            return this;
        }

        public Builder b() {
            return this;
        }

        public BillingClient a() {
            return new BillingClient(context, listener);
        }
    }
}
