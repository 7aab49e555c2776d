/*
 * Shows an about screen with version text, revisions and link buttons, plus an upgrade button
 * whose state depends on whether an app update is available. onCreate takes that state from an
 * intent extra when the extra is present. Otherwise it hides the button and calls checkForUpgrade,
 * which queries Play Core asynchronously. On success, onUpgradeInfo posts refreshUpgradeButton to
 * the UI thread, and that call sets the button's text, click action and icon. The activity also
 * implements the purchase callbacks by showing error dialogs, which are posted to the UI thread.
 */
package com.velvara.evoicereader.ui.contribute;

import app.dialog.DialogHelper;
import app.files.FileManager;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import donation.DonationDialog;
import donation.DonationLauncher;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

import logging.Log;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.velvara.evoicereader.App;
import com.velvara.evoicereader.preference.AppPrefs;
import com.velvara.evoicereader.preference.PreferenceFlags;
import com.velvara.evoicereader.ui.account.AccountBaseActivity;

import org.json.JSONObject;

public class AboutActivity extends AccountBaseActivity {
    /**
     * Returns at once; the result arrives only through the listeners. A failure, whether thrown
     * here or reported to the failure listener, is only logged, so the button keeps its current
     * state (hidden when called from onCreate).
     */
    public void checkForUpgrade() {
        try {
            final Task task = AppUpdateManagerFactory.create(this).getAppUpdateInfo();

            task.addOnFailureListener(AboutActivity::logUpgradeCheckFailure);

            task.addOnSuccessListener((OnSuccessListener<AppUpdateInfo>) this::onUpgradeInfo);
        } catch (Exception e) {
            if (Log.isLoggable(AboutActivity.TAG, android.util.Log.ERROR)) {
                Log.error(AboutActivity.TAG, "Failed to check for upgrade.", e);
            }
        }
    }

    /**
     * Displays the upgrade button, either for an available update or for
     * the case where no update is available.
     *
     * @param updateAvailable {@code true} to display the button for upgrading
     */
    private void updateUpgradeButton(boolean updateAvailable) {
        // The button is made visible before the icon lookup. If a drawable is null, the method
        // returns with the text and click action set but no icon.
        try {
            final TextView tv = findViewById(IdRes.update_button);
            final Resources resources = getResources();
            final int iconDim;
            final Drawable icon;

            tv.setVisibility(View.VISIBLE);

            if (updateAvailable) {
                // With an update available, a click opens the update link and the icon is 20dp.
                tv.setOnClickListener(this::onContactClick);
                tv.setText(StringIds.update_available);
                icon = ResourcesCompat.getDrawable(resources,
                                    DrawableRes.ic_update,
                                    getTheme());

                if (icon == null) return;

                iconDim = (int) App.dpToPx(20, resources);
            } else {
                // Without an update, a static listener shows the coming-soon message and the icon
                // is 16dp.
                tv.setOnClickListener(AboutActivity::onComingSoonClick);
                tv.setText(StringIds.coming_soon);
                icon = ResourcesCompat.getDrawable(resources,
                                    DrawableRes.ic_coming_soon,
                                    getTheme());

                if (icon == null) return;

                iconDim = (int) App.dpToPx(16, resources);
            }

            // setCompoundDrawablesRelative draws using the drawable's bounds rather than its
            // intrinsic size, so the bounds must be set first. The int cast drops any fractional
            // pixel.
            icon.setBounds(0, 0, iconDim, iconDim);
            tv.setCompoundDrawablesRelative(null, null, icon, null);
        } catch (Exception e) {
            // Errors are only logged, so the button stays in whatever state was reached.
            if (Log.isLoggable("CONTRIB", android.util.Log.ERROR)) {
                Log.error("CONTRIB", "Failed to prepare the update button.", e);
            }
        }
    }

    private static void logUpgradeCheckFailure(Exception error) {
        if (Log.isLoggable(AboutActivity.TAG, android.util.Log.ERROR)) {
            Log.error(AboutActivity.TAG, "Failed to check for upgrade.", error);
        }
    }

    private void refreshUpgradeButton(boolean updateAvailable) {
        updateUpgradeButton(updateAvailable);
    }

    private void onUpgradeInfo(AppUpdateInfo updateInfo) {
        int availability = updateInfo.updateAvailability();
        // Only UPDATE_AVAILABLE counts. Every other availability, including an unknown one, leads
        // to the coming-soon button.
        boolean updateAvailable = (availability == UpdateAvailability.UPDATE_AVAILABLE);

        // Posted to the UI thread because the button's views are changed.
        runOnUiThread(() -> refreshUpgradeButton(updateAvailable));
    }

    private void onContactClick(View v) {
        PreferenceFlags.openLink(this, StringIds.update_link);
    }

    private static void onComingSoonClick(View v) {
        DialogHelper.showMessage(StringIds.coming_soon_message);
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void onLinkClick(View v) {
        PreferenceFlags.openLink(this, StringIds.about_link);
    }

    private void onLicensesClick(View v) {
        new DonationDialog(this).showDonationDialog();
    }

    private void onPrivacyClick(View v) {
        DonationLauncher.launch(this);
    }

    @Override
    public void showErrorMessage(int detailsMessageId) {
        // Posting the dialog to the UI thread lets this method be called from any thread.
        ThreadUtils.runOnUiThread(() -> showErrorDialog(detailsMessageId));
    }

    private void showErrorDialog(int detailsMessageId) {
        DialogHelper.showMessageDialog(
                this,
                StringIds.error_title,
                detailsMessageId);
    }

    private void showDefaultError() {
        DialogHelper.showMessageDialog(
                this,
                StringIds.error_title,
                StringIds.generic_error);
    }

    @Override
    public void onPurchaseFinished() {
    }

    @Override
    public void onPurchaseResponse(JSONObject response) {
        // Every response, whatever it contains, shows the generic error dialog.
        ThreadUtils.runOnUiThread(this::showDefaultError);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed, so the superclass restores no saved instance state.
        super.onCreate(null);

        try {
            AppPrefs.init();
            setFinishOnTouchOutside(false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(LayoutIds.activity_about);
            // The window is stretched to fill the screen in both directions.
            getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            ((TextView) findViewById(IdRes.version_text)).setText(
                    getString(StringIds.version_format, "13.2.3"));

            ((TextView) findViewById(IdRes.revisions_text)).setText(
                    FileManager.loadRevisions());

            findViewById(IdRes.close_button).setOnClickListener(this::onCloseClick);

            findViewById(IdRes.link_button).setOnClickListener(this::onLinkClick);

            findViewById(IdRes.licenses_button).setOnClickListener(this::onLicensesClick);

            findViewById(IdRes.privacy_button).setOnClickListener(this::onPrivacyClick);

            final Intent activityStarter = getIntent();

            // With the extra present, its boolean decides the button and no update query is made.
            // Without it, the button stays gone until a successful query.
            if (activityStarter.hasExtra(INTENT_EXTRA_UPDATE_AVAILABLE)) {
                updateUpgradeButton(activityStarter.getBooleanExtra(
                        INTENT_EXTRA_UPDATE_AVAILABLE, false));
            } else {
                final TextView tvUpgrade = findViewById(IdRes.update_button);

                tvUpgrade.setVisibility(View.GONE);

                checkForUpgrade();
            }
        } catch (Exception e) {
            // Any setup failure closes the activity instead of showing a half-built screen.
            finish();
        }
    }

    private static final String TAG = "CONTRIB";

    /**
     * The key under which a caller passes a boolean saying whether an update is available.
     */
    static final String INTENT_EXTRA_UPDATE_AVAILABLE = "updateAvailable";
}
