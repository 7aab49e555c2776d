/*
 * Drives a two-step purchase flow for one catalog's products. showProductPicker guards the
 * activity, shows a list dialog, and asks PurchaseHandler for product prices; the callback fills
 * the list and records which id each row stands for. The Proceed lambda calls onProductChosen,
 * which opens a confirm dialog for selectedProduct. From there, buying hands that id to
 * PurchaseHandler.startProductPurchase, and changing the product reopens the picker, which queries
 * again. selectedProduct and shownProductIds are shared by the picker callback, the row click
 * listener and the confirm dialog.
 */
package com.velvara.evoicereader.ui.account;

import crash.CrashReporter;
import app.dialog.DialogHelper;
import logging.Log;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.StyleIds;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ProductChooser {
    private final MyAccountActivity activity;
    private final PurchaseHandler purchaseHandler;
    private final ProductCatalog catalog;
    /**
     * The id that Buy purchases: set to the first catalog id in the constructor, to the first
     * shown row once products load, and then to each tapped row.
     */
    private String selectedProduct;
    /** The ids of the rows shown, in row order. */
    private final List<String> shownProductIds = new ArrayList<>();

    /**
     * Keeps catalog order but skips ids without a price from the query, or without a count or
     * limit. The result can therefore be shorter than productIds; shownProductIds keeps the id of
     * each row. Each label is formatted from count, limit and price, for example 500, 30 and the
     * price text.
     */
    private String[] buildProductLabels(Map<String, SfxPurchaseCallbacks.PurchaseInfo> map) {
        // The catalog size is an upper bound, because ids may be skipped.
        List<String> displayProducts = new ArrayList<>(this.catalog.productIds.size());
        // Cleared on every load, so a reopened picker keeps no ids from an earlier query; row n
        // always maps to index n.
        this.shownProductIds.clear();
        for (String productId : this.catalog.productIds) {
            SfxPurchaseCallbacks.PurchaseInfo product = map.get(productId);
            if (product == null || product.price == null) continue;
            Integer count = this.catalog.counts.get(productId);
            Integer limit = this.catalog.limits.get(productId);
            if (count == null || limit == null) continue;
            displayProducts.add(this.activity.getString(StringIds.product_label, count, limit, product.price));
            this.shownProductIds.add(productId);
        }
        return displayProducts.toArray(new String[0]);
    }

    /**
     * The tapped position n is ignored, because the row choice is already in selectedProduct. A
     * failing dismiss is swallowed so the confirm dialog still opens.
     */
    private void onProductChosen(DialogInterface dialogInterface, int n) {
        try {
            dialogInterface.dismiss();
        } catch (Exception exception) {
        }
        this.showBuyConfirmDialog();
    }

    /**
     * Purchases whatever selectedProduct holds at the moment Buy is tapped.
     */
    private void onBuyConfirmed(DialogInterface dialogInterface, int n) {
        try {
            dialogInterface.dismiss();
        } catch (Exception exception) {
        }
        this.purchaseHandler.startProductPurchase(this.selectedProduct);
    }

    /**
     * Reopening the picker queries the products again and resets the selection to the first shown
     * row.
     */
    private void onShowProductList(DialogInterface dialogInterface, int n) {
        try {
            dialogInterface.dismiss();
        } catch (Exception exception) {
        }
        this.showProductPicker();
    }

    /**
     * The Buy lambda starts the purchase, the change-product lambda reopens the picker, and Cancel
     * only dismisses the dialog.
     */
    private void showBuyConfirmDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.activity, StyleIds.dialog_theme).d(false).p(this.activity.getString(StringIds.buy), (dialogInterface, n) -> this.onBuyConfirmed(dialogInterface, n)).l(this.activity.getString(StringIds.change_product), (dialogInterface, n) -> this.onShowProductList(dialogInterface, n)).j(this.activity.getString(StringIds.cancel), (dialogInterface, n) -> {
            try {
                dialogInterface.dismiss();
            } catch (Exception exception) {
            }
        }).r(StringIds.confirm_purchase_title);
        // Uses the count of the product currently in selectedProduct, which is the first row's
        // until the user taps another row.
        alert.h(this.activity.getString(StringIds.confirm_purchase_message, this.catalog.counts.get(this.selectedProduct), this.catalog.productName));
        alert.u();
    }

    void showProductPicker() {
        // Returns before any dialog is built while the activity is going away, so nothing is
        // attached to a dead window.
        if (this.activity.isDestroyed() || this.activity.isFinishing()) {
            return;
        }
        CrashReporter.logEvent("CLICK_BUY", null);
        try {
            View dialogView = this.activity.getLayoutInflater().inflate(LayoutIds.dialog_product_list, null);
            ListView productList = (ListView)dialogView.findViewById(IdRes.product_list);
            // 1 is ListView.CHOICE_MODE_SINGLE, so only one row stays checked.
            productList.setChoiceMode(1);
            AlertDialog alert = new AlertDialog.Builder(this.activity, StyleIds.dialog_theme).d(false).t(dialogView).p(this.activity.getString(StringIds.proceed), (dialogInterface, n) -> this.onProductChosen(dialogInterface, n)).j(this.activity.getString(StringIds.cancel), (dialogInterface, n) -> {
                try {
                    dialogInterface.dismiss();
                } catch (Exception exception) {
                }
            }).s(this.catalog.productName).u();
            // The callback runs after the dialog is already showing. It fills the captured
            // productList and can dismiss the captured alert.
            SfxPurchaseCallbacks.PurchaseListener callback = new SfxPurchaseCallbacks.PurchaseListener(){

                @Override
                public void onProductsLoaded(Map<String, SfxPurchaseCallbacks.PurchaseInfo> map) {
                    try {
                        ProgressBar progress = (ProgressBar)dialogView.findViewById(IdRes.product_progress);
                        // 4 is View.INVISIBLE: the spinner is hidden but keeps its space in the
                        // layout.
                        progress.setVisibility(4);
                        String[] labels = ProductChooser.this.buildProductLabels(map);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProductChooser.this.activity, LayoutIds.item_product, labels);
                        productList.setAdapter(adapter);
                        productList.setSelection(0);
                        // Checks row 0, and selects its product.
                        productList.setItemChecked(0, true);
                        // If no product produced a label, selectedProduct keeps its earlier value.
                        if (!ProductChooser.this.shownProductIds.isEmpty()) {
                            ProductChooser.this.selectedProduct = ProductChooser.this.shownProductIds.get(0);
                        }
                        productList.setOnItemClickListener((adapterView, view, n, l) -> {
                            // n is the row position, which indexes shownProductIds because labels
                            // and ids are added in the same loop.
                            ProductChooser.this.selectedProduct = ProductChooser.this.shownProductIds.get(n);
                        });
                    } catch (Exception e) {
                        // Any failure while building the list ends in onError, which closes the
                        // picker.
                        if (Log.isLoggable("TTS_PURCHASE", 6)) {
                            Log.error("TTS_PURCHASE", "Failed to list the products for " + ProductChooser.this.catalog.productName, e);
                        }
                        this.onError(StringIds.purchase_list_error);
                    }
                }

                @Override
                public void onError(int reasonResId) {
                    // Shows the reason in a message dialog, then closes the picker; a failing
                    // dismiss is ignored.
                    DialogHelper.showMessageDialog(ProductChooser.this.activity, StringIds.purchase_error_title, reasonResId);
                    try {
                        alert.dismiss();
                    } catch (Exception exception) {
                    }
                }
            };
            // All catalog ids are queried; only those returned with a price get a row.
            this.purchaseHandler.queryProducts(this.catalog.productIds, callback);
        } catch (Exception e) {
            // A failure while inflating or building the dialog is recorded and reported through
            // the activity's error message instead of being thrown.
            CrashReporter.recordException(new Exception("Purchase error: failed to show the list.", e));
            this.activity.showErrorMessage(StringIds.purchase_list_error);
        }
    }

    /**
     * Precondition: the catalog needs at least one product id, or get(0) throws
     * IndexOutOfBoundsException. Each chooser creates its own PurchaseHandler for the activity.
     */
    ProductChooser(MyAccountActivity myAccountActivity, ProductCatalog productCatalog) {
        this.activity = myAccountActivity;
        this.catalog = productCatalog;
        this.selectedProduct = this.catalog.productIds.get(0);
        this.purchaseHandler = new PurchaseHandler(myAccountActivity);
    }

}
