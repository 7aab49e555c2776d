/*
 * Second step of the password reset. It needs a "username" extra and shows it in an info line.
 * Both input fields are checked as the user types, and a submit sends them to
 * AuthService.confirmPasswordReset. The outcome comes back through resultLiveData, observed from
 * onCreate, which either shows an error dialog or finishes with RESULT_OK. One text watcher serves
 * both fields, and the watcher and submitReset both go through validateInputs, so the submit
 * button's enabled state reflects both fields.
 */
package com.velvara.evoicereader.ui.account;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class PasswordResetStep2Activity extends ThemedActivity {
    private PasswordResetViewModel viewModel;
    /**
     * Filled by AuthService.confirmPasswordReset and read by onResetResult while the activity's
     * lifecycle is active.
     */
    private final MutableLiveData<LoginResult> resultLiveData = new MutableLiveData<>();
    private String username = null;

    private boolean onPasswordEditorAction(EditText passwordField, EditText confirmPasswordField, TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits; returning false leaves the action unconsumed, so the
        // default editor handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitReset(passwordField, confirmPasswordField);
        }

        return false;
    }

    private void onSubmitClick(EditText passwordField, EditText confirmPasswordField, View view) {
        submitReset(passwordField, confirmPasswordField);
    }

    private void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void submitReset(EditText passwordField, EditText confirmPasswordField) {
        String password = passwordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        Button submitButton = findViewById(IdRes.reset_password_button);

        // Passing null as the focused input refreshes the messages of both fields, so a refused
        // submit shows why and disables the button.
        if (!validateInputs(null, passwordField.getText(), confirmPasswordField.getText(), submitButton)) {
            return;
        }

        // bringToFront keeps the spinner above the form; it stays visible until onResetResult
        // hides it.
        ProgressBar progressBar = findViewById(IdRes.progress_bar);
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);

        AuthService.confirmPasswordReset(password, confirmPassword, resultLiveData);
    }

    private boolean validateInputs(Editable focusedInput, Editable password, Editable confirmPassword, Button submitButton) {
        String s = password.toString();
        // The first field fails when shorter than six characters, e.g. "abc12" (5) is too short
        // and "abc123" (6) passes.
        boolean isPasswordTooShort = viewModel.isPasswordTooShort(s);

        // Only the edited field's layout is updated, or both when focusedInput is null, so typing
        // in one field leaves the other field's message as it was.
        if (focusedInput == null || focusedInput.equals(password)) {
            TextInputLayout layout = findViewById(IdRes.code_input_layout);
            layout.setHelperText(null);

            if (isPasswordTooShort) {
                layout.setError(getString(StringIds.error_invalid_code));
            } else {
                layout.setError(null);
            }
        }

        s = confirmPassword.toString();
        boolean isPasswordInvalid = viewModel.isPasswordInvalid(s);

        if (focusedInput == null || focusedInput.equals(confirmPassword)) {
            TextInputLayout layout = findViewById(IdRes.password_input_layout);
            layout.setHelperText(null);

            if (isPasswordInvalid) {
                layout.setError(getString(StringIds.error_invalid_password));
            } else {
                layout.setError(null);
            }
        }

        // The button is enabled only when both checks pass, whichever field triggered the call.
        boolean isValid = !isPasswordTooShort && !isPasswordInvalid;
        submitButton.setEnabled(isValid);
        return isValid;
    }

    private void onResetResult(LoginResult result) {
        // A null value is ignored and the spinner is left as it is.
        if (result == null) {
            return;
        }

        ProgressBar progressBar = findViewById(IdRes.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        // On error the result's code is shown as the dialog message and the screen stays open for
        // another try; any other status ends with RESULT_OK.
        if (result.getStatus() == LoginResult.ResultStatus.ERROR) {
            int code = result.getCode();
            DialogHelper.showDialog(this, StringIds.account_dialog_title, code);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the action bar's up arrow as back and reports the event handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            this.username = extras.getString("username");
        }

        // Without a non-empty username the screen closes as cancelled before any layout is set;
        // the return skips the rest of setup.
        if (this.username == null || this.username.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(LayoutIds.activity_password_reset_step2);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // ViewModelFactory builds the view model that holds the password checks used by
        // validateInputs.
        ViewModelProvider provider = new ViewModelProvider(this, new ViewModelFactory());
        viewModel = provider.get(PasswordResetViewModel.class);

        TextView info = findViewById(IdRes.reset_info_text);
        String format = getResources().getString(StringIds.code_sent_to, username);
        info.setText(format);

        EditText passwordField = findViewById(IdRes.code_input);
        // The observer is registered before the buttons get their listeners, so it is in place
        // before any submit can happen.
        resultLiveData.observe(this, this::onResetResult);
        Button submitButton = findViewById(IdRes.reset_password_button);
        EditText confirmPasswordField = findViewById(IdRes.password_input);

        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                validateInputs(s, passwordField.getText(), confirmPasswordField.getText(), submitButton);
            }
        };

        passwordField.addTextChangedListener(textWatcher);
        confirmPasswordField.addTextChangedListener(textWatcher);

        confirmPasswordField.setOnEditorActionListener((v, i, e) -> onPasswordEditorAction(passwordField, confirmPasswordField, v, i, e));
        submitButton.setOnClickListener(v -> onSubmitClick(passwordField, confirmPasswordField, v));
        Button cancelButton = findViewById(IdRes.cancel_button);
        cancelButton.setOnClickListener(this::onCancelClick);
    }
}
