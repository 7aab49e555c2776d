/*
 * Lists sound packs and ties them to store purchases. refreshPacks starts a background thread that
 * runs loadPacks. loadPacks fetches the packs from sfxService when logged in, or builds a fixed
 * list of five sample packs otherwise. It then posts showPacks or an error dialog, and finally
 * hideProgress, to the UI thread. showPacks binds the list adapter and asks billingHelper for
 * product details; the callback copies names, types and the first price found onto the packs and
 * the description. The purchase callbacks toggle the spinner, show errors and reload the list when
 * a purchase response arrives. Most UI handlers catch their own exceptions and only log them.
 */
package com.velvara.evoicereader.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.auth.AuthService;
import app.auth.SfxApiClient;
import app.auth.SoundPack;
import app.dialog.DialogHelper;
import logging.LogHelper;
import app.errors.NetworkException;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class SfxManagementActivity extends AccountBaseActivity {
    /**
     * Built with this activity and handed to the pack adapter, so the product query and the list's
     * purchase calls share one helper.
     */
    private final SfxBillingHelper billingHelper = new SfxBillingHelper(this);
    /**
     * Set in onCreate before the first refreshPacks; loadPacks and showPacks both use it.
     */
    private SfxApiClient sfxService;

    private void checkIncompletePurchases(List<SoundPack> packs, ArrayAdapter<SoundPack> adapter) {
        try {
            // Each pack maps to the product id "sound_pack_" plus its id, e.g. id x gives
            // "sound_pack_x"; the same key is rebuilt below to look up the results.
            var productIds = packs.stream()
                    .map(SfxManagementActivity::purchaseKey)
                    .collect(Collectors.toList());

            billingHelper.queryProducts(productIds, new SfxPurchaseCallbacks.PurchaseListener() {
                @Override
                public void onProductsLoaded(Map<String, SfxPurchaseCallbacks.PurchaseInfo> pendingPurchases) {
                    // Only the first price found, in pack order, goes into the description; packs
                    // with no store entry keep their own name and language.
                    String price = null;

                    for (var pack : packs) {
                        var info = pendingPurchases.get("sound_pack_" + pack.getId());

                        if (info != null) {
                            if (price == null) {
                                price = info.price;
                            }

                            pack.setDisplayName(info.name);
                            pack.setLanguage(info.type);
                        }
                    }

                    if (price != null) {
                        updatePriceText(price);
                    }

                    // The list is redrawn once after all packs are updated, and the billing
                    // connection is closed on both the success and the error path.
                    adapter.notifyDataSetChanged();
                    billingHelper.disconnect();
                }

                @Override
                public void onError(int code) {
                    billingHelper.disconnect();
                }
            });
        } catch (Exception e) {
            if (LogHelper.isLoggable("SFX_PURCHASE", android.util.Log.ERROR)) {
                LogHelper.error("SFX_PURCHASE", "Error starting the check for incomplete purchases.", e);
            }
        }
    }

    private static String purchaseKey(SoundPack p) {
        return "sound_pack_" + p.getId();
    }

    private void onLoginClick(View view) {
        openLogin();
    }

    /**
     * Hides the spinner and shows the given message in a dialog; showErrorMessage posts it to the
     * UI thread.
     */
    private void showPurchaseFailed(int message) {
        try {
            ProgressBar progressBar = findViewById(IdRes.progress_bar);
            progressBar.setVisibility(View.INVISIBLE);
            DialogHelper.showDialog(this, StringIds.sfx_dialog_title, message);
        } catch (Exception e) {
            if (LogHelper.isLoggable("SFX_PURCHASE", android.util.Log.ERROR)) {
                LogHelper.error("SFX_PURCHASE", "Failed to handle a purchase failed event.", e);
            }
        }
    }

    private void showVerifying() {
        try {
            ProgressBar progressBar = findViewById(IdRes.progress_bar);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            if (LogHelper.isLoggable("SFX_PURCHASE", android.util.Log.ERROR)) {
                LogHelper.error("SFX_PURCHASE", "Failed to handle a purchase verification start event.", e);
            }
        }
    }

    private void showPacks(List<SoundPack> packs) {
        try {
            SfxPackAdapter adapter = new SfxPackAdapter(this, packs, sfxService, billingHelper);
            ListView listView = findViewById(IdRes.sfx_pack_list);
            listView.setAdapter(adapter);
            checkIncompletePurchases(packs, adapter);
        } catch (Exception e) {
            if (LogHelper.isLoggable("SFX_PURCHASE", android.util.Log.ERROR)) {
                LogHelper.error("SFX_PURCHASE", "Failed to show the list of sfx packs.", e);
            }

            DialogHelper.showDialog(this, StringIds.sfx_dialog_title, StringIds.sfx_load_error);
        }
    }

    private void showUnavailable() {
        DialogHelper.showDialog(this, StringIds.sfx_dialog_title, StringIds.service_unavailable);
    }

    private void showLoadError() {
        DialogHelper.showDialog(this, StringIds.sfx_dialog_title, StringIds.sfx_load_error);
    }

    private void hideProgress() {
        try {
            ProgressBar progressBar = findViewById(IdRes.progress_bar);
            progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            if (LogHelper.isLoggable("SFX_PURCHASE", android.util.Log.ERROR)) {
                LogHelper.error("SFX_PURCHASE", "Failed to hide the progress bar.", e);
            }
        }
    }

    private void loadPacks() {
        try {
            List<SoundPack> packs;

            // Logged-in users get the server list; an empty result is thrown and ends in the
            // generic catch below as a load error.
            if (AuthService.isLoggedIn()) {
                packs = sfxService.getSoundPacks();

                if (packs.isEmpty()) {
                    throw new Exception("Empty list of sound packs returned from the server");
                }
            } else {
                // Signed-out users see a fixed local list of five packs, each with 0 and the epoch
                // date, and no server call is made.
                packs = new ArrayList<>();
                packs.add(new SoundPack("rain", "Soothing rain sounds with rare, distant thunders.", 0, new Date(0)));
                packs.add(new SoundPack("countryside_rain", "Soothing rain sounds, accented with bird calls and distant dog barks.", 0, new Date(0)));
                packs.add(new SoundPack("trains", "Rhythmic and nostalgic sounds recorded inside moving trains.", 0, new Date(0)));
                packs.add(new SoundPack("birds", "Uplifting and cheerful bird sounds.", 0, new Date(0)));
                packs.add(new SoundPack("fire", "Relaxing and cozy fireplace sounds.", 0, new Date(0)));
            }

            // This code runs on the worker thread, so every view change is posted to the UI
            // thread.
            runOnUiThread(() -> SfxManagementActivity.this.showPacks(packs));
        } catch (NetworkException e) {
            runOnUiThread(SfxManagementActivity.this::showUnavailable);
        } catch (Exception e) {
            if (LogHelper.isLoggable("SFX_PURCHASE", android.util.Log.ERROR)) {
                LogHelper.error("SFX_PURCHASE", "Failed to show the list of sfx packs.", e);
            }

            runOnUiThread(SfxManagementActivity.this::showLoadError);
        } finally {
            // The spinner is hidden on every path, including after an error dialog.
            runOnUiThread(SfxManagementActivity.this::hideProgress);
        }
    }

    private void updatePriceText(String price) {
        try {
            TextView textView = findViewById(IdRes.sfx_description_text);
            String text = getString(StringIds.sfx_description_with_price);
            // Replaces the literal "$1" marker in the string, rather than a format argument, with
            // the store price.
            text = text.replace("$1", price);
            textView.setText(text);
        } catch (Exception e) {
            if (LogHelper.isLoggable("SFX_PURCHASE", android.util.Log.ERROR)) {
                LogHelper.error("SFX_PURCHASE", "Error updating the price in the description.", e);
            }
        }
    }

    public void refreshPacks() {
        // Each call starts its own thread, which keeps the network work of loadPacks off the UI
        // thread.
        new Thread(this::loadPacks).start();
    }

    public void openLogin() {
        try {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("forwardTo", "SfxManagement");
            startActivity(intent);
            // Passes "SfxManagement" as forwardTo, the value SignUpActivity also uses to open this
            // screen after success, and closes this screen.
            finish();
        } catch (Exception e) {
            if (LogHelper.isLoggable("SFX_PURCHASE", android.util.Log.ERROR)) {
                LogHelper.error("SFX_PURCHASE", "Failed to show the login activity.", e);
            }
        }
    }

    public void onLoginSuccess(Intent intent) {
        finish();
    }

    @Override
    public void showErrorMessage(int messageId) {
        // Posting to the UI thread lets this run from any calling thread.
        runOnUiThread(() -> showPurchaseFailed(messageId));
    }

    @Override
    public void onPurchaseFinished() {
        // Shows the spinner; it is hidden again by showPurchaseFailed or by the hideProgress that
        // ends each loadPacks run.
        runOnUiThread(SfxManagementActivity.this::showVerifying);
    }

    @Override
    public void onPurchaseResponse(JSONObject response) {
        // Reloads the packs on a new thread, whatever the response holds.
        refreshPacks();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is built before the refreshPacks call at the end of onCreate, which needs it.
        sfxService = new SfxApiClient(AuthService.getMobileClient());

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        setContentView(LayoutIds.activity_sfx_management);

        // Shown at start; the first loadPacks run hides it when it ends.
        ProgressBar progressBar = findViewById(IdRes.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        try {
            Button loginButton = findViewById(IdRes.sfx_login_button);
            loginButton.setOnClickListener(view -> SfxManagementActivity.this.onLoginClick(view));
            View header = findViewById(IdRes.sfx_login_header);

            // The login header is only visible to signed-out users, who see the sample list.
            if (AuthService.isLoggedIn()) {
                header.setVisibility(View.GONE);
            } else {
                header.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            if (LogHelper.isLoggable("SFX_PURCHASE", android.util.Log.ERROR)) {
                LogHelper.error("SFX_PURCHASE", "Failed to hide the header.", e);
            }
        }

        refreshPacks();
    }
}
