/*
 * Shows the signed-in user's name and remaining voice credit, and offers buying credit, changing
 * the password and signing out. onCreate either hands over to LoginActivity when no username is
 * known, or wires the buttons and starts a usage fetch. The fetch runs on a worker thread and
 * posts its outcome back to the UI thread: the usage lines, a return to the login screen marked as
 * expired, or an "unavailable" text. The purchase callbacks feed the same path: a finished
 * purchase turns the spinner on, and the response either shows the returned usage or fetches it
 * again.
 */
package com.velvara.evoicereader.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.auth.AuthService;
import app.auth.PurchaseApiClient;
import app.dialog.DialogHelper;
import app.errors.AuthenticationException;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;
import logging.Log;

import org.json.JSONObject;

/**
 * The signed-in user's account: who is signed in, the voice credit left per voice kind (from the
 * usage query), buying more credit, changing the password and signing out. Without a signed-in
 * user it hands over to LoginActivity, which comes back here.
 */
public class MyAccountActivity extends AccountBaseActivity {
    private static final String TAG = "MY_ACCOUNT";
    /** The usage keys of the purchase API, in the order of the buy buttons. */
    private static final String[] KINDS = {"polly", "neural_polly", "neural_azure"};
    /**
     * Parallel to KINDS: catalogs[i] supplies the product name printed beside the credit of
     * KINDS[i], and catalogs[0..2] also back the three buy buttons, so both arrays must keep the
     * same order.
     */
    private final ProductCatalog[] catalogs = {new AmazonPollyVoice(), new AmazonPollyNeuralVoice(), new AzureNeuralVoiceSet()};
    private String username;

    /**
     * "forwardTo" tells LoginActivity to come back here; finishing keeps this screen from staying
     * underneath the login. expired is true only after the usage query fails authentication.
     */
    private void openLogin(boolean expired) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("forwardTo", "MyAccount");
        intent.putExtra("isLoginExpired", expired);
        startActivity(intent);
        finish();
    }

    private void setProgress(boolean visible) {
        ProgressBar progressBar = findViewById(IdRes.progress_bar);
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Runs on a worker thread: the usage query blocks on the network.
     */
    private void loadUsage() {
        // The query blocks on the network, so it runs off the UI thread; every outcome touches
        // views only through runOnUiThread.
        try {
            JSONObject usage = new PurchaseApiClient(AuthService.getMobileClient()).queryUsage();
            runOnUiThread(() -> showUsage(usage));
        } catch (AuthenticationException e) {
            // The client has signed out already: the session is no longer valid.
            runOnUiThread(() -> openLogin(true));
        } catch (Exception e) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR)) Log.error(TAG, "Failed to load the usage.", e);
            // Any other failure hides the spinner and replaces whatever usage text was shown with
            // the unavailable message.
            runOnUiThread(() -> {
                setProgress(false);
                ((TextView) findViewById(IdRes.usage_text)).setText(StringIds.usage_unavailable);
            });
        }
    }

    private void refreshUsage() {
        setProgress(true);
        new Thread(this::loadUsage).start();
    }

    /** One line per voice kind: the characters of credit left. */
    private void showUsage(JSONObject usage) {
        setProgress(false);
        StringBuilder text = new StringBuilder();
        // A kind missing from the answer, or without "credit", counts as 0: for
        // {"polly":{"credit":1200}} the three lines read 1200, 0 and 0, joined by newlines with
        // none after the last.
        for (int i = 0; i < KINDS.length; i++) {
            JSONObject kind = usage.optJSONObject(KINDS[i]);
            long credit = kind == null ? 0 : kind.optLong("credit");
            if (text.length() > 0) text.append('\n');
            text.append(getString(StringIds.usage_line, catalogs[i].productName, credit));
        }
        ((TextView) findViewById(IdRes.usage_text)).setText(text);
    }

    private void onBuyClick(ProductCatalog catalog) {
        new ProductChooser(this, catalog).showProductPicker();
    }

    private void onChangePasswordClick(View view) {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        intent.putExtra("username", username);
        // Request code 40 is the one onActivityResult checks; the username goes along so the next
        // screen knows which account to change.
        startActivityForResult(intent, 40);
    }

    private void onSignOutClick(View view) {
        AuthService.signOut2();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful change shows the dialog; backing out of the change screen shows
        // nothing.
        if (requestCode == 40 && resultCode == RESULT_OK) {
            DialogHelper.showDialog(this, StringIds.passwordUpdatedTitle, StringIds.passwordUpdatedMessage);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void showErrorMessage(int detailsMessageId) {
        // Can be called from a non-UI thread, so the dialog and the spinner are handled on the UI
        // thread.
        runOnUiThread(() -> {
            setProgress(false);
            DialogHelper.showDialog(this, StringIds.purchase_error_title, detailsMessageId);
        });
    }

    @Override
    public void onPurchaseFinished() {
        // The spinner is turned on, not off, because new usage is expected next; showUsage or the
        // failure branch of loadUsage hides it again.
        runOnUiThread(() -> setProgress(true));
    }

    /**
     * The purchase API answers a grant with the new usage; without it the usage is asked for
     * again.
     */
    @Override
    public void onPurchaseResponse(JSONObject jsonObject) {
        runOnUiThread(() -> {
            if (jsonObject != null) showUsage(jsonObject);
            else refreshUsage();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        username = AuthService.isLoggedIn() ? AuthService.getLoggedInUsername() : null;
        if (username == null) {
            // Returning before setContentView leaves no views to wire; openLogin has already
            // finished this activity.
            openLogin(false);
            return;
        }

        setContentView(LayoutIds.activity_my_account);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        ((TextView) findViewById(IdRes.username_text)).setText(getString(StringIds.signed_in_as, username));
        findViewById(IdRes.buy_polly_button).setOnClickListener(v -> onBuyClick(catalogs[0]));
        findViewById(IdRes.buy_neural_polly_button).setOnClickListener(v -> onBuyClick(catalogs[1]));
        findViewById(IdRes.buy_azure_button).setOnClickListener(v -> onBuyClick(catalogs[2]));
        findViewById(IdRes.change_password_button).setOnClickListener(this::onChangePasswordClick);
        findViewById(IdRes.sign_out_button).setOnClickListener(this::onSignOutClick);

        // First usage fetch; the spinner stays up until its result arrives.
        refreshUsage();
    }
}
