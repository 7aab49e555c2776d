/*
 * Asks for a password-reset code for an e-mail address and, on success, opens the second reset
 * step. The address field is validated on every change and again on submit, and the result both
 * shows an error under the field and enables or disables the send button. The reset request
 * reports through a LiveData that this activity observes for its own lifecycle. A RESULT_OK from
 * step 2 is passed on to this activity's caller, which then finishes.
 */
package com.velvara.evoicereader.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import app.auth.AuthService;
import app.auth.LoginResult;
import app.dialog.DialogHelper;
import app.dialog.ThemedActivity;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import com.google.android.material.textfield.TextInputLayout;

/**
 * First step of the password reset: the e-mail address (prefilled from the "username" extra) gets
 * a reset code, then PasswordResetStep2Activity takes the code and the new password. RESULT_OK
 * comes back once step 2 has set it.
 */
public class PasswordResetStep1Activity extends ThemedActivity {
    /**
     * Handed to AuthService on each request; the result comes back through the observer registered
     * in onCreate.
     */
    private final MutableLiveData<LoginResult> resultLiveData = new MutableLiveData<>();
    private AccountViewModel viewModel;

    /**
     * Returns true when the text passes the view model's pattern; a null error clears the message,
     * and the send button follows the same check.
     */
    private boolean validateInput(Editable username, Button sendButton) {
        boolean invalid = viewModel.doesNotMatchPattern(username.toString());
        TextInputLayout layout = findViewById(IdRes.username_input_layout);
        layout.setError(invalid ? getString(StringIds.error_invalid_username) : null);
        sendButton.setEnabled(!invalid);
        return !invalid;
    }

    private void submit(EditText usernameField) {
        // Validates again on tap, so an invalid address never reaches the reset request.
        if (!validateInput(usernameField.getText(), findViewById(IdRes.send_code_button))) return;
        ProgressBar progressBar = findViewById(IdRes.progress_bar);
        // Brought to the front so the spinner is drawn over the form while the request runs.
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
        AuthService.requestPasswordReset(usernameField.getText().toString(), resultLiveData);
    }

    /** Success carries the username the code was sent for. */
    private void onResetResult(LoginResult result) {
        // A null result is ignored and leaves the spinner showing.
        if (result == null) return;
        ProgressBar progressBar = findViewById(IdRes.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
        // On error, the result's code becomes the dialog message and the user stays here to try
        // again.
        if (result.getStatus() == LoginResult.ResultStatus.ERROR) {
            DialogHelper.showDialog(this, StringIds.account_dialog_title, result.getCode());
        } else {
            Intent intent = new Intent(this, PasswordResetStep2Activity.class);
            intent.putExtra("username", result.getMessage());
            startActivityForResult(intent, 10);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed step 2 closes this screen; backing out of step 2 returns to the address
        // form.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_password_reset_step1);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        viewModel = new ViewModelProvider(this, new ViewModelFactory()).get(AccountViewModel.class);

        EditText usernameField = findViewById(IdRes.username_input);
        Button sendButton = findViewById(IdRes.send_code_button);
        resultLiveData.observe(this, this::onResetResult);
        usernameField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                validateInput(s, sendButton);
            }
        });
        // The watcher is added before the prefill, so setText already runs validation and sets the
        // button state for the supplied address.
        String username = getIntent().getStringExtra("username");
        if (username != null && !username.isEmpty()) usernameField.setText(username);

        sendButton.setOnClickListener(v -> submit(usernameField));
        findViewById(IdRes.cancel_button).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
