package com.velvara.evoicereader.ui;

import app.dialog.ThemedActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.velvara.evoicereader.preference.TtsPreferenceActivity;
import com.velvara.evoicereader.ui.account.LoginActivity;

import app.res.IdRes;
import app.res.LayoutIds;

/**
 * Activity shown when the user doesn't have enough credits.
 */
public class NotEnoughCreditActivity extends ThemedActivity {

    private void openPreferences(View v) {
        final Intent intent = new Intent(this, TtsPreferenceActivity.class);
        startActivityForResult(intent, 10);
    }

    /**
     * Opens the login screen.
     *
     * @param v The sender of this call.
     */
    private void openLogin(View v) {
        final Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, 20);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 10 and 20 are the ones used by openPreferences and openLogin; their result code is
        // forwarded unchanged to the caller of this activity.
        if (requestCode == 10 || requestCode == 20) {
            // Pass the result of the preferences or login screen on.
            setResult(resultCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            setResult(Activity.RESULT_CANCELED);
        }
        // Every returned result closes this activity, so it never stays open after a child screen
        // returns.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply the theme.
        supportRequestWindowFeature(1);

        // Create a dialog, finally!
        setContentView(LayoutIds.activity_not_enough_credit);
        // After the content is set, the window spans the full width and only as much height as its
        // content needs.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Set the onClick handlers.
        findViewById(IdRes.preferences_button).setOnClickListener(this::openPreferences);
        findViewById(IdRes.login_button).setOnClickListener(this::openLogin);
    }
}
