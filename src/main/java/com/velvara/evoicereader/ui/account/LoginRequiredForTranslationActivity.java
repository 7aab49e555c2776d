/*
 * Shows a translation notice in one of two layouts, chosen once in onCreate from the session
 * state. Signed-in users see the service info and a continue button. Others see a login-required
 * text with sign-up and login buttons. Result code 1 means the user may go on, after pressing
 * continue or completing a login, and 2 means the notice was dismissed.
 */
package com.velvara.evoicereader.ui.account;

import app.auth.AuthService;

import app.dialog.ThemedActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

public class LoginRequiredForTranslationActivity extends ThemedActivity {

  private void onCancelClick(View view) {
    // This is the continue action of the signed-in layout, and it returns 1, the same code as a
    // completed login.
    setResult(1);
    finish();
  }

  private void onSignUpClick(ActivityResultLauncher<Intent> loginActivityLauncher, View view) {
    loginActivityLauncher.launch(new Intent(this, SignUpActivity.class));
  }

  private void onLoginClick(ActivityResultLauncher<Intent> loginActivityLauncher, View view) {
    loginActivityLauncher.launch(new Intent(this, LoginActivity.class));
  }

  private void onDismissClick(View view) {
    setResult(2);
    finish();
  }

  private void onLoginResult(ActivityResult result) {
    // When sign-up or login returns, the session state decides. If the user is still signed out,
    // the prompt stays open in its logged-out layout.
    if (AuthService.isLoggedIn()) {
      setResult(1);
      finish();
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setFinishOnTouchOutside(false);
    setContentView(LayoutIds.activityLoginRequiredForTranslation);
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    // The launcher is registered whatever the session state, but only the logged-out layout's
    // buttons use it.
    final ActivityResultLauncher<Intent> loginActivityLauncher = registerActivityResultLauncher(this::onLoginResult);
    final boolean isLoggedIn = AuthService.isLoggedIn();

    if (isLoggedIn) {
      setTitle(StringIds.translationTitle);
      Button signUpButton = findViewById(IdRes.signUpPromptButton);
      // The sign-up button is reused as the continue button, and the login button is hidden below.
      signUpButton.setText(StringIds.continueLabel);
      signUpButton.setOnClickListener(view -> onCancelClick(view));
      findViewById(IdRes.loginRequiredText).setVisibility(View.GONE);
      TextView messageView = findViewById(IdRes.translationInfoText);
      messageView.setText(getString(StringIds.translationInfoMessage, getString(StringIds.translationServiceName)));
      messageView.setVisibility(View.VISIBLE);
      findViewById(IdRes.loginPromptButton).setVisibility(View.GONE);
    } else {
      setTitle(StringIds.loginRequiredTitle);
      Button signUpButton = findViewById(IdRes.signUpPromptButton);
      // In this layout the same button reverts to sign-up and gets a different click handler, so
      // each layout sets both the label and the listener.
      signUpButton.setText(StringIds.signUpLabel);
      signUpButton.setOnClickListener(view -> onSignUpClick(loginActivityLauncher, view));
      View descriptionView = findViewById(IdRes.loginRequiredText);
      descriptionView.setVisibility(View.VISIBLE);
      findViewById(IdRes.translationInfoText).setVisibility(View.GONE);
      View loginView = findViewById(IdRes.loginPromptButton);
      loginView.setVisibility(View.VISIBLE);
      loginView.setOnClickListener(view -> onLoginClick(loginActivityLauncher, view));
    }
    Button dismissButton = findViewById(IdRes.dismissButton);
    // Dismiss is wired in both layouts and always reports 2.
    dismissButton.setOnClickListener(view -> onDismissClick(view));
  }
}
