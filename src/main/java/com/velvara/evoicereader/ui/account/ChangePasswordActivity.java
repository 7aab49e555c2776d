/*
 * Collects two password inputs and submits them through AuthService.changePassword, ending with
 * RESULT_OK on success, or with RESULT_CANCELED on cancel or when the "username" extra is missing.
 * onCreate wires up four things: one text watcher that revalidates on every edit, the submit
 * button, the Done key of the second input and the cancel button. Submitting revalidates both
 * inputs, shows the progress bar and hands resultLiveData to the service. The observer registered
 * in onCreate then passes each posted result to handleResult, which hides the bar and either shows
 * an error dialog or finishes.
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

import com.google.android.material.textfield.TextInputLayout;

public class ChangePasswordActivity extends ThemedActivity {

    /**
     * One LiveData instance is passed to every changePassword call and observed once in onCreate,
     * so results the service posts reach handleResult while the activity is active.
     */
    private final MutableLiveData<LoginResult> resultLiveData = new MutableLiveData<>();

    private AccountViewModel viewModel;

    /**
     * Filled from the "username" extra; onCreate finishes the activity when it stays null or is
     * empty.
     */
    private String username = null;

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like Back.
        onBackPressed();
        return true;
    }

    private void handleResult(LoginResult result) {
        // A null value is ignored and leaves the progress bar as it was.
        if (result == null) return;

        ProgressBar progressBar = findViewById(IdRes.progress_bar);
        // The bar is hidden for both outcomes, so after an error the form can be used for another
        // attempt.
        progressBar.setVisibility(View.INVISIBLE);

        // On ERROR the activity stays open and the code goes to DialogHelper along with
        // change_password_error; any other status is treated as success.
        if (result.getStatus() == LoginResult.ResultStatus.ERROR) {
            // use code to decide message
            int code = result.getCode();
            DialogHelper.showError(ChangePasswordActivity.this, StringIds.change_password_error, code);
        }
        else {
            // success in processing
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Only the Done action submits, and both branches return false, so the keyboard's own Done
     * handling still runs after submit.
     */
    private boolean onPasswordEditorAction(EditText passwordEditor, EditText confirmPasswordEditor, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submit(passwordEditor, confirmPasswordEditor);
            return false;
        }
        return false;
    }

    private void onSubmitClick(EditText passwordEditor, EditText confirmPasswordEditor, View view) {
        submit(passwordEditor, confirmPasswordEditor);
    }

    private void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Validates both password inputs. The error of the changed input, or of both inputs when
     * changedEditable is null, is updated. The submit button is enabled only if both are valid.
     */
    private boolean validateInputs(Editable changedEditable, Editable passwordEditable, Editable confirmPasswordEditable, Button submitButton) {
        boolean passwordInvalid, confirmInvalid;

        String password = passwordEditable.toString();
        passwordInvalid = viewModel.isPasswordInvalid(password);

        // The first input's error is refreshed only when that input changed or on a full check,
        // but its validity is computed either way, so the button state always reflects both
        // inputs.
        if (changedEditable == null || changedEditable.equals(passwordEditable)) {
            TextInputLayout textInputLayout = findViewById(IdRes.password_layout);
            textInputLayout.setHelperText(null);

            if (passwordInvalid) {
                textInputLayout.setError(getString(StringIds.invalid_password));
            }
            else {
                textInputLayout.setError(null);
            }
        }

        String confirmPassword = confirmPasswordEditable.toString();
        confirmInvalid = viewModel.isPasswordInvalid(confirmPassword);
        if (changedEditable == null || changedEditable.equals(confirmPasswordEditable)) {
            TextInputLayout textInputLayout = findViewById(IdRes.new_password_layout);
            textInputLayout.setHelperText(null);

            if (confirmInvalid) {
                textInputLayout.setError(getString(StringIds.invalid_new_password));
            }
            else {
                textInputLayout.setError(null);
            }
        }

        // For example, a valid first input and an invalid second input give okay false and a
        // disabled button, even when only the first input was just edited.
        boolean okay = (!passwordInvalid && !confirmInvalid);

        submitButton.setEnabled(okay);
        return okay;
    }

    private void submit(EditText passwordEditor, EditText confirmPasswordEditor) {
        Button submitButton = findViewById(IdRes.submit_button);

        // Passing null as the changed editable refreshes the error messages of both inputs before
        // submitting.
        boolean okay = validateInputs(null, passwordEditor.getText(), confirmPasswordEditor.getText(), submitButton);
        if (okay) {
            ProgressBar progressBar = findViewById(IdRes.progress_bar);
            // bringToFront draws the progress bar above its sibling views while the request runs.
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);

            // The text of the first input is sent first and the text of the second input second,
            // with results posted to resultLiveData.
            AuthService.changePassword(passwordEditor.getText().toString(), confirmPasswordEditor.getText().toString(), resultLiveData);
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

        // This check runs before setContentView, so without a username no view lookups or
        // listeners are set up.
        if (username == null || username.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(LayoutIds.activity_change_password);

        // Set up the toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // ViewModelProvider scopes the AccountViewModel to this activity, so the same instance is
        // returned after a configuration change.
        ViewModelProvider.Factory factory = new ViewModelFactory();
        viewModel = new ViewModelProvider(this, factory).get(AccountViewModel.class);

        Button submitButton = findViewById(IdRes.submit_button);

        // The observer is bound to this activity's lifecycle and is removed when the activity is
        // destroyed.
        resultLiveData.observe(this, result -> { handleResult(result); });

        EditText passwordEditor = findViewById(IdRes.password_input);
        EditText confirmPasswordEditor = findViewById(IdRes.new_password_input);

        // validation logic is implemented as TextWatcher
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                validateInputs(editable, passwordEditor.getText(), confirmPasswordEditor.getText(), submitButton);
            }
        };

        // The same watcher is attached to both inputs, and the editable it receives tells
        // validateInputs which error to refresh.
        passwordEditor.addTextChangedListener(textWatcher);
        confirmPasswordEditor.addTextChangedListener(textWatcher);

        confirmPasswordEditor.setOnEditorActionListener((v, actionId, event) -> onPasswordEditorAction(passwordEditor, confirmPasswordEditor, v, actionId, event));
        submitButton.setOnClickListener(v -> onSubmitClick(passwordEditor, confirmPasswordEditor, v));

        Button cancelButton = findViewById(IdRes.cancel_button);
        cancelButton.setOnClickListener(v -> onCancelClick(v));
    }
}
