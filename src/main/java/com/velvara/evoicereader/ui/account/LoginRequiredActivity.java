/*
 * Shows a prompt saying that the engine named in the "engineName" extra needs an account. The
 * user's choice goes back to the caller as a result code, with that engine name attached. Login
 * and sign-up both run through one result launcher. When either returns, the prompt closes with
 * code 1 only if a session now exists, and otherwise stays open.
 */
package com.velvara.evoicereader.ui.account;

import app.auth.AuthService;

import app.dialog.ThemedActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

public class LoginRequiredActivity extends ThemedActivity {

  private void onSignUpClick(ActivityResultLauncher<Intent> loginActivityLauncher, View view) {
    loginActivityLauncher.launch(new Intent(this, SignUpActivity.class));
  }

  private void onLoginClick(ActivityResultLauncher<Intent> loginActivityLauncher, View view) {
    loginActivityLauncher.launch(new Intent(this, LoginActivity.class));
  }

  private void onEngineChosenClick(String engineName, View view) {
    Intent data = new Intent();
    data.putExtra("engineName", engineName);
    // Result codes: 3 for the dismiss button, 2 for choosing another engine, 1 after a successful
    // login.
    setResult(3, data);
    finish();
  }

  private void onEngineOtherClick(String engineName, View view) {
    Intent data = new Intent();
    data.putExtra("engineName", engineName);
    setResult(2, data);
    finish();
  }

  private void onLoginResult(String eng, ActivityResult result) {
    // The returned ActivityResult is ignored and the session state alone decides, so signing in
    // through the sign-up screen also counts.
    if (AuthService.isLoggedIn()) {
      Intent newIntent = new Intent();
      newIntent.putExtra("engineName", eng);
      setResult(1, newIntent);
      finish();
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Touching outside the window does not close the prompt, so it ends through its buttons or
    // Back.
    setFinishOnTouchOutside(false);
    setContentView(LayoutIds.activityLoginRequired);
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    final String eng = this.getIntent().getStringExtra("engineName");
    // The launcher's callback captures eng, so the engine name is echoed back with result code 1.
    final ActivityResultLauncher<Intent> loginActivityLauncher = registerActivityResultLauncher(r -> onLoginResult(eng, r));
    setTitle(StringIds.loginRequiredTitle);
    findViewById(IdRes.signUpPromptButton).setOnClickListener(view -> onSignUpClick(loginActivityLauncher, view));
    ((TextView) findViewById(IdRes.loginRequiredText)).setText(getString(StringIds.engineLoginRequiredMessage, eng));
    findViewById(IdRes.loginPromptButton).setOnClickListener(view -> onLoginClick(loginActivityLauncher, view));
    findViewById(IdRes.dismissButton).setOnClickListener(view -> onEngineChosenClick(eng, view));
    findViewById(IdRes.otherEngineButton).setOnClickListener(view -> onEngineOtherClick(eng, view));
  }
}
