/*
 * Runs the sign-in screen. The launching intent can supply a prefilled username, a forward target
 * and an expired-login flag, and an existing session skips straight to the target screen. Each
 * edit is checked through the view model to show field errors and to enable or disable the login
 * button. A login attempt hands the credentials to AuthService, whose outcome comes back through
 * the loginResult LiveData. A failure either shows a dialog or opens a confirmation,
 * temporary-password or reset screen, and those screens report back through onActivityResult.
 */
package com.velvara.evoicereader.ui.account;

import app.auth.AuthService;
import app.auth.LoginResult;

import app.dialog.DialogHelper;
import app.dialog.ThemedActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

public class LoginActivity extends ThemedActivity {
  private AccountViewModel viewModel;
  /**
   * Where to go after success. "SfxManagement" selects SfxManagementActivity; any other value,
   * including null when the intent had no extras, selects MyAccountActivity.
   */
  private String forwardTo;
  /**
   * AuthService.signIn posts its outcome here. The observer set up in onCreate handles it in
   * onLoginResult.
   */
  private final MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();

  private void attemptLogin(EditText username, EditText password) {
    Button button = findViewById(IdRes.loginButton);
    // Passing null as the changed field refreshes the errors on both fields, so an invalid entry
    // shows its error and no request is sent.
    if (!validateInputs(null, username.getText(), password.getText(), button)) return;
    ProgressBar progressBar = findViewById(IdRes.loginProgress);
    progressBar.bringToFront();
    // The progress bar stays visible until onLoginResult hides it when the outcome arrives.
    progressBar.setVisibility(View.VISIBLE);

    AuthService.signIn(username.getText().toString(), password.getText().toString(), loginResult);
  }

  private void navigateAfterLogin() {
    if ("SfxManagement".equals(forwardTo))
      startActivity(new Intent(LoginActivity.this, SfxManagementActivity.class));
    else
      startActivity(new Intent(LoginActivity.this, MyAccountActivity.class));

    // RESULT_OK lets a caller that started this screen for a result see the successful login.
    setResult(RESULT_OK);
    finish();
  }

  private void onLoginResult(EditText username, LoginResult result) {
    // A null value carries no outcome, so the progress bar is left as it is.
    if (result == null) return;

    ProgressBar progressBar = findViewById(IdRes.loginProgress);
    progressBar.setVisibility(View.INVISIBLE);

    // A null message counts as failure, and getCode then gives a string resource id; a non-null
    // message counts as success. Three of these ids send the user to a recovery screen with the
    // typed username. Any other id goes to a generic error dialog.
    if (result.getMessage() == null) {
      int err = result.getCode();
      if (err == StringIds.errorUserNotConfirmed) {
        // Unconfirmed user.
        openSignUpConfirmation(username.getText().toString());
      } else if (err == StringIds.errorTempPasswordChangeRequired) {
        //  User need to change temporary password before own it.
        DialogHelper.showMessage(StringIds.errorTempPasswordChangeRequired);
        openChangeTempPassword(username.getText().toString());
      } else if (err == StringIds.errorPasswordResetRequired) {
        //  User need to reset password before login.
        DialogHelper.showMessage(StringIds.errorPasswordResetRequired);
        openPasswordReset(username.getText().toString());
      } else {
        // General error
        showLoginError(err);
      }
    } else {
      // OK
      navigateAfterLogin();
    }
  }

  private boolean onEditorAction(EditText username, EditText password, TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      attemptLogin(username, password);
    }
    // Returning false leaves the action unconsumed, so the keyboard still handles Done normally
    // after the attempt.
    return false;
  }

  private void onLoginClick(EditText username, EditText password, View view) {
    attemptLogin(username, password);
  }

  private void onSignUpClick(EditText username, View view) {
    openSignUp(username);
  }

  private void onForgotPasswordClick(EditText username, View view) {
    openPasswordReset(username.getText().toString());
  }

  private void openChangeTempPassword(String username) {
    Intent intent = new Intent(this, ChangeTempPasswordActivity.class);
    intent.putExtra("username", username);
    // Request codes 10, 20 and 30 are matched in onActivityResult, so changing one here means
    // changing it there too.
    startActivityForResult(intent, 20);
  }

  private void openSignUpConfirmation(String username) {
    Intent intent = new Intent(this, SignUpConfirmationCodeActivity.class);
    intent.putExtra("source", "login");
    intent.putExtra("username", username);
    startActivityForResult(intent, 10);
  }

  private void showLoginError(Integer err) {
    DialogHelper.showDialog(this, StringIds.loginErrorTitle, err);
  }

  private void openPasswordReset(String username) {
    Intent intent = new Intent(this, PasswordResetStep1Activity.class);
    intent.putExtra("username", username);
    startActivityForResult(intent, 30);
  }

  private void openSignUp(EditText username) {
    Intent intent = new Intent(this, SignUpActivity.class);
    intent.putExtra("username", username.getText().toString());
    if (forwardTo != null) intent.putExtra("forwardTo", forwardTo);
    startActivity(intent);
    // Sign-up replaces this screen, and forwardTo is passed along so the same target can follow.
    // RESULT_CANCELED tells a waiting caller that no login happened here.
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * param is the Editable that just changed, or null to refresh both fields. Only the matching
   * field's helper text and error are rewritten, but the button state and the return value always
   * weigh both fields. Example: typing a valid username while the password is empty updates only
   * the username error, yet the button stays disabled because the password check fails.
   */
  private boolean validateInputs(Editable param, Editable usernameEditable, Editable passwordEditable, Button buttonLogin) {
    String username = usernameEditable.toString();
    boolean isUsernameInvalid = this.viewModel.doesNotMatchPattern(username);
    if (param == null || param.equals(usernameEditable)) {
      TextInputLayout layout = findViewById(IdRes.usernameLayout);
      layout.setHelperText(null);
      if (isUsernameInvalid) layout.setError(getString(StringIds.invalidUsername));
      else layout.setError(null);
    }

    String password = passwordEditable.toString();
    boolean isPasswordInvalid = this.viewModel.isPasswordInvalid(password);
    if (param == null || param.equals(passwordEditable)) {
      TextInputLayout layout = findViewById(IdRes.passwordLayout);
      layout.setHelperText(null);
      if (isPasswordInvalid) layout.setError(getString(StringIds.invalidPassword));
      else layout.setError(null);
    }

    boolean enable = !isUsernameInvalid && !isPasswordInvalid;
    buttonLogin.setEnabled(enable);

    return enable;
  }

  @Override public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    EditText userPassword = findViewById(IdRes.passwordInput);
    // A non-OK result, such as the user backing out, leaves the form unchanged.
    if (resultCode != RESULT_OK) return;

    switch (requestCode) {
      // 10=sign-up confirmation / 20=change temp pwd / 30=reset pwd
      case 10: // sign-up confirmation
        // After the account is confirmed, login is retried with the username and password still in
        // the fields.
        attemptLogin(findViewById(IdRes.usernameInput), userPassword);
        break;
      case 20: // change temp pwd
      case 30: // reset pwd
        DialogHelper.showDialog(this, StringIds.passwordUpdatedTitle, StringIds.passwordUpdatedMessage);
        // The password used before the change or reset is cleared, so the user must type the new
        // one.
        userPassword.setText("");
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getIntent().getExtras();
    String username = null;
    if (bundle != null) {
      username = bundle.getString("username");
      forwardTo = bundle.getString("forwardTo");
      // The default applies only when extras exist; without extras forwardTo stays null, which
      // navigateAfterLogin handles the same way.
      if (forwardTo == null) forwardTo = "MyAccount";
      if (bundle.getBoolean("isLoginExpired")) {
        DialogHelper.showDialog(this, StringIds.loginRequiredTitle, StringIds.loginExpiredMessage);
      }
    }

    final boolean isLoggedIn = AuthService.isLoggedIn();
    // Returning before setContentView means no views or listeners are set up for a screen that is
    // already finishing.
    if (isLoggedIn) {
      navigateAfterLogin();
      return;
    }

    setContentView(LayoutIds.activityLogin);

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }

    this.viewModel = new ViewModelProvider(this, new ViewModelFactory()).get(AccountViewModel.class);

    EditText usernameEditable = findViewById(IdRes.usernameInput);
    EditText passwordEditable = findViewById(IdRes.passwordInput);
    Button buttonLogin = findViewById(IdRes.loginButton);
    loginResult.observe(this, r -> onLoginResult(usernameEditable, r));
    // One watcher serves both fields, and passing the changed Editable lets validateInputs refresh
    // only that field's error.
    TextWatcher textWatcher = new SimpleTextWatcher() {
      @Override public void afterTextChanged(Editable s) {
        validateInputs(s, usernameEditable.getText(), passwordEditable.getText(), buttonLogin);
      }
    };
    usernameEditable.addTextChangedListener(textWatcher);
    passwordEditable.addTextChangedListener(textWatcher);

    if (username != null && !username.isEmpty()) {
      usernameEditable.setText(username);
      // Checks the prefilled username so its error and the button state match the text at once.
      textWatcher.afterTextChanged(usernameEditable.getText());
    }

    passwordEditable.setOnEditorActionListener((v, actionId, event) -> onEditorAction(usernameEditable, passwordEditable, v, actionId, event));
    buttonLogin.setOnClickListener(v -> onLoginClick(usernameEditable, passwordEditable, v));
    findViewById(IdRes.signUpButton).setOnClickListener(v -> onSignUpClick(usernameEditable, v));
    findViewById(IdRes.forgotPasswordButton).setOnClickListener(v -> onForgotPasswordClick(usernameEditable, v));
  }

}
