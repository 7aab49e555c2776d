/*
 * Works as a single-input form. Each edit revalidates the new password input, and submit
 * revalidates it, shows the progress bar and sends it to AuthService.confirmSignIn together with
 * resultLiveData. The observer registered in onCreate routes each reply to handleResult: an error
 * reply shows a dialog and keeps the form open, and any other reply finishes. The layout is never
 * inflated when the username extra is missing or empty.
 */
package com.velvara.evoicereader.ui.account;

import app.auth.LoginResult;
import app.auth.AuthService;
import app.dialog.DialogHelper;
import app.dialog.ThemedActivity;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Collects one new password and sends it with AuthService.confirmSignIn. It needs a non-empty
 * "username" extra, and it returns RESULT_OK on success and RESULT_CANCELED on cancel.
 */
public class ChangeTempPasswordActivity extends ThemedActivity {

    /**
     * A single LiveData instance serves every confirmSignIn call and is observed once in onCreate.
     */
    private final MutableLiveData<LoginResult> resultLiveData = new MutableLiveData<>();

    private AccountViewModel viewModel2;

    private String username = null;

    private void handleResult(LoginResult result) {
        // A null value is ignored and leaves the progress bar visible.
        if (result == null) return;

        ProgressBar progressBar = findViewById(IdRes.progress_bar);
        // The bar is hidden for both outcomes, so a failed attempt can be retried.
        progressBar.setVisibility(View.INVISIBLE);

        // On ERROR the code goes to DialogHelper with change_password_error and the activity stays
        // open; any other status finishes with RESULT_OK.
        if (result.getStatus() == LoginResult.ResultStatus.ERROR) {
            // use code to decide message
            int code = result.getCode();
            DialogHelper.showError(ChangeTempPasswordActivity.this, StringIds.change_password_error, code);
        }
        else {
            // success in processing
            setResult(RESULT_OK);
            finish();
        }
    }

    private void onSubmitClick(EditText passwordEditor, View view) {
        submit(passwordEditor);
    }

    private void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private boolean validateInput(Editable passwordEditable, Button submitButton) {
        boolean passwordInvalid;

        String password = passwordEditable.toString();
        passwordInvalid = viewModel2.isPasswordInvalid(password);

        // The error is shown on new_password_layout, the layout around the only input.
        TextInputLayout textInputLayout = findViewById(IdRes.new_password_layout);
        textInputLayout.setHelperText(null);

        if (passwordInvalid) {
            textInputLayout.setError(getString(StringIds.invalid_new_password));
        }
        else {
            textInputLayout.setError(null);
        }

        // For example, an invalid password gives okay false and disables the button until a later
        // edit makes it valid again.
        boolean okay = !passwordInvalid;
        submitButton.setEnabled(okay);
        return okay;
    }

    private void submit(EditText passwordEditor) {
        Button submitButton = findViewById(IdRes.submit_button);

        // Submit revalidates first, so the request is never sent while the input is invalid.
        boolean okay = validateInput(passwordEditor.getText(), submitButton);
        if (okay) {
            ProgressBar progressBar = findViewById(IdRes.progress_bar);
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);

            AuthService.confirmSignIn(passwordEditor.getText().toString(), resultLiveData);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // retrieve extra
        Intent intent = getIntent();

        Bundle bundle2 = intent.getExtras();
        if (bundle2 != null) {
            username = bundle2.getString("username");
        }

        // This check runs before setContentView, so a missing username ends the activity without
        // inflating any views.
        if (username == null || username.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(LayoutIds.activity_change_temp_password);

        // Set up the toolbar
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        ViewModelProvider.Factory factory = new ViewModelFactory();
        viewModel2 = new ViewModelProvider(this, factory).get(AccountViewModel.class);

        Button submitButton = findViewById(IdRes.submit_button);

        // The observer is tied to this activity's lifecycle and is removed when it is destroyed.
        resultLiveData.observe(this, result -> { handleResult(result); });

        EditText passwordEditor = findViewById(IdRes.new_password_input);

        // validation logic is implemented as TextWatcher
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The editable argument is not needed here because only one input is watched.
                validateInput(passwordEditor.getText(), submitButton);
            }
        };

        passwordEditor.addTextChangedListener(textWatcher);

        // There is no editor action listener on the input, so only this button submits.
        submitButton.setOnClickListener(v -> onSubmitClick(passwordEditor, v));

        Button cancelButton = findViewById(IdRes.cancel_button);
        cancelButton.setOnClickListener(v -> onCancelClick(v));
    }
}
