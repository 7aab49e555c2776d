/*
 * Shows a dialog-style screen reporting a setup failure for the engine named in the "engineName"
 * extra, and offers retry or dismiss. Both buttons finish and send the same name back in the
 * result intent. Only the result code tells the choices apart: RESULT_FIRST_USER for retry and
 * RESULT_FIRST_USER + 1 for dismiss.
 */
package com.velvara.evoicereader.ui.account;

import app.dialog.ThemedActivity;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class QuameTixSetupErrorActivity extends ThemedActivity {

    private void onRetryClick(String engineName, View view) {
        Intent intent = new Intent();
        intent.putExtra("engineName", engineName);
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    private void onDismissClick(String engineName, View view) {
        Intent intent = new Intent();
        intent.putExtra("engineName", engineName);
        setResult(RESULT_FIRST_USER + 1, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prevent close the dialog if touch other area
        setFinishOnTouchOutside(false);

        setContentView(LayoutIds.activity_cloud_tts_setup_error);

        Window dialogWindow = getWindow();
        // Set after setContentView so the window spans the full width while its height follows the
        // content.
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The value is null when the extra is absent; it is still inserted into the message and
        // sent back by both buttons.
        String engineName = getIntent().getStringExtra("engineName");

        setTitle(StringIds.cloud_tts_setup_error_title);

        Button rebuildButton = findViewById(IdRes.retry_button);
        rebuildButton.setOnClickListener(v -> onRetryClick(engineName, v));

        TextView errorMessageView = findViewById(IdRes.id_error_message);
        errorMessageView.setText(getString(StringIds.cloud_tts_setup_error_message, engineName));

        Button cancelButton = findViewById(IdRes.dismiss_button);

        cancelButton.setOnClickListener(v -> onDismissClick(engineName, v));
    }
}
