/*
 * Creates an account from a username and password. Input is checked as the user types, and a
 * submit calls AuthService.signUp. The outcome arrives on resultLiveData and is handled by
 * onSignUpResult. An unconfirmed user is sent to SignUpConfirmationCodeActivity with request code
 * 10; when that returns RESULT_OK, the same fields are used to sign in through AuthService.signIn,
 * whose result reaches the same handler. On success the screen opens the account or sound-pack
 * screen named by forwardTo and finishes. The login link instead passes the typed username and
 * forwardTo on to LoginActivity.
 */
package com.velvara.evoicereader.ui.account;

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

import app.auth.AuthService;
import app.auth.LoginResult;
import app.dialog.DialogHelper;
import app.dialog.ThemedActivity;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import com.google.android.material.textfield.TextInputLayout;

public class SignUpActivity extends ThemedActivity {
    /**
     * Shared by signUp and the later signIn, so both results go through onSignUpResult.
     */
    private final MutableLiveData<LoginResult> resultLiveData = new MutableLiveData<>();
    private AccountViewModel viewModel;
    /**
     * Null when the activity started without extras; otherwise the passed value or "MyAccount".
     */
    private String forwardTo;

    private void openNextScreen() {
        // Only the exact value "SfxManagement" opens the sound-pack screen; "MyAccount", null and
        // any other value open the account screen.
        Intent intent = "SfxManagement".equals(forwardTo)
                ? new Intent(this, SfxManagementActivity.class)
                : new Intent(this, MyAccountActivity.class);

        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    private void onSignUpResult(EditText usernameField, LoginResult result) {
        if (result == null) {
            return;
        }

        ProgressBar progressBar = findViewById(IdRes.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        // A result without a message takes the error path, where its code picks the outcome; a
        // result with a message counts as success.
        if (result.getMessage() == null) {
            int code = result.getCode();

            // The user_not_confirmed code is not shown as an error: it opens the code screen for
            // the typed username.
            if (code == StringIds.user_not_confirmed) {
                openConfirmation(usernameField.getText().toString());
            } else {
                showError(code);
            }
        } else {
            openNextScreen();
        }
    }

    private boolean onEditorAction(EditText usernameField, EditText passwordField, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitSignUp(usernameField, passwordField);
        }

        // Returns false so the Done action is not consumed and the default editor handling still
        // runs.
        return false;
    }

    private void onSignUpClick(EditText usernameField, EditText passwordField, View view) {
        submitSignUp(usernameField, passwordField);
    }

    private void onLoginLinkClick(EditText usernameField, View view) {
        openLogin(usernameField);
    }

    private void openConfirmation(String username) {
        Intent intent = new Intent(this, SignUpConfirmationCodeActivity.class);
        intent.putExtra("username", username);
        // Request code 10 is the value onActivityResult checks before signing in.
        startActivityForResult(intent, 10);
    }

    private void showError(Integer code) {
        DialogHelper.showError(code);
    }

    private void submitSignUp(EditText usernameField, EditText passwordField) {
        Button signUpButton = findViewById(IdRes.sign_up_button);

        // Passing null refreshes the messages of both fields, so a refused submit shows the
        // reasons.
        if (!validateInputs(null, usernameField.getText(), passwordField.getText(), signUpButton)) {
            return;
        }

        ProgressBar progressBar = findViewById(IdRes.progress_bar);
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);

        AuthService.signUp(usernameField.getText().toString(), passwordField.getText().toString(), resultLiveData);
    }

    private void openLogin(EditText usernameField) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("username", usernameField.getText().toString());

        // forwardTo is passed on only when set, which is the case whenever extras were present.
        if (this.forwardTo != null) {
            intent.putExtra("forwardTo", this.forwardTo);
        }

        startActivity(intent);
        // This screen ends as cancelled because the flow continues in LoginActivity.
        setResult(RESULT_CANCELED);
        finish();
    }

    private boolean validateInputs(Editable focusedInput, Editable username, Editable password, Button signUpButton) {
        String s = username.toString();
        boolean doesNotMatchPattern = viewModel.doesNotMatchPattern(s);

        // Only the edited field's layout is updated, or both when focusedInput is null.
        if (focusedInput == null || focusedInput.equals(username)) {
            TextInputLayout layout = findViewById(IdRes.username_input_layout);

            // A valid username shows a helper hint instead of the error; an invalid one shows the
            // error alone.
            if (doesNotMatchPattern) {
                layout.setError(getString(StringIds.error_invalid_username));
                layout.setHelperText(null);
            } else {
                layout.setError(null);
                layout.setHelperText(getString(StringIds.username_helper));
            }
        }

        s = password.toString();
        boolean isPasswordInvalid = viewModel.isPasswordInvalid(s);

        if (focusedInput == null || focusedInput.equals(password)) {
            TextInputLayout layout = findViewById(IdRes.password_input_layout);
            layout.setHelperText(null);

            if (isPasswordInvalid) {
                layout.setError(getString(StringIds.error_invalid_password));
            } else {
                layout.setError(null);
            }
        }

        // Sign-up is enabled only when both checks pass, e.g. a valid username with an invalid
        // password leaves it disabled.
        boolean isValid = !doesNotMatchPattern && !isPasswordInvalid;
        signUpButton.setEnabled(isValid);
        return isValid;
    }

    /**
     * Reads the username and password still in the fields, so signing in after confirmation needs
     * no new input.
     */
    private void submitConfirmation() {
        EditText usernameField = findViewById(IdRes.username_input);
        EditText passwordField = findViewById(IdRes.password_input);
        ProgressBar progressBar = findViewById(IdRes.progress_bar);
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);
        AuthService.signIn(usernameField.getText().toString(), passwordField.getText().toString(), resultLiveData);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the confirmation screen (request 10) triggers the sign-in;
        // a cancelled return leaves the form as it was.
        if (resultCode == RESULT_OK && requestCode == 10) {
            submitConfirmation();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String username = null;
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            username = extras.getString("username");
            this.forwardTo = extras.getString("forwardTo");

            // A missing forwardTo in the extras defaults to "MyAccount".
            if (this.forwardTo == null) {
                this.forwardTo = "MyAccount";
            }
        }

        setContentView(LayoutIds.activity_sign_up);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        ViewModelProvider provider = new ViewModelProvider(this, new ViewModelFactory());
        viewModel = provider.get(AccountViewModel.class);

        EditText usernameField = findViewById(IdRes.username_input);
        EditText passwordField = findViewById(IdRes.password_input);
        Button signUpButton = findViewById(IdRes.sign_up_button);
        // Observed while the activity's lifecycle is active, with the username field captured for
        // the confirmation path.
        resultLiveData.observe(this, result -> onSignUpResult(usernameField, result));

        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                validateInputs(s, usernameField.getText(), passwordField.getText(), signUpButton);
            }
        };

        usernameField.addTextChangedListener(watcher);
        passwordField.addTextChangedListener(watcher);

        // A prefilled username is checked right away, so its message and the button state match
        // the text.
        if (username != null && !username.isEmpty()) {
            usernameField.setText(username);
            watcher.afterTextChanged(usernameField.getText());
        }

        passwordField.setOnEditorActionListener((v, i, e) -> onEditorAction(usernameField, passwordField, v, i, e));
        signUpButton.setOnClickListener(v -> onSignUpClick(usernameField, passwordField, v));
        Button loginLinkButton = findViewById(IdRes.login_link_button);
        loginLinkButton.setOnClickListener(v -> onLoginLinkClick(usernameField, v));
    }
}
