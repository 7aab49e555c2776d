/*
 * Confirms a new account with a code sent to the username passed as an extra. Without a username
 * the screen closes as cancelled. The code is checked as it is typed and sent with
 * AuthService.confirmSignUp; success finishes with RESULT_OK, and SignUpActivity responds to that
 * by signing in. A resend button stays hidden for 30 seconds after the screen opens and after each
 * resend, through a delayed post on a main-thread Handler. Verify and resend results arrive on
 * separate LiveData, and an error_limit_exceeded code in either one cancels the pending post and
 * hides the resend button.
 */
package com.velvara.evoicereader.ui.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class SignUpConfirmationCodeActivity extends ThemedActivity {
    /**
     * Verify and resend outcomes use separate LiveData because they are handled differently on
     * success.
     */
    private final MutableLiveData<LoginResult> verifyResult = new MutableLiveData<>();
    private final MutableLiveData<LoginResult> resendResult = new MutableLiveData<>();
    /**
     * Bound to the main looper, so the delayed show runs on the UI thread.
     */
    private final Handler resendHandler = new Handler(Looper.getMainLooper());
    private String username = null;
    private MinLengthViewModel viewModel;

    private void submitCode(EditText codeField) {
        Button submitButton = findViewById(IdRes.confirm_code_button);

        // An invalid code shows the error and disables the button instead of being sent.
        if (!this.validateCode(codeField.getText(), submitButton)) {
            return;
        }

        ProgressBar progressBar = findViewById(IdRes.progress_bar);
        progressBar.bringToFront();
        progressBar.setVisibility(View.VISIBLE);

        AuthService.confirmSignUp(codeField.getText().toString(), this.username, verifyResult);
    }

    private void startResendCountdown(Button resendButton) {
        resendButton.setVisibility(View.INVISIBLE);
        // The 30_000 ms delay means the button reappears 30 seconds later; each resend click
        // starts a new wait.
        resendHandler.postDelayed(() -> SignUpConfirmationCodeActivity.showResend(resendButton), 30_000);
    }

    private void hideResend(Button resendButton) {
        // Passing null removes every pending callback of this handler, so the delayed showResend
        // can no longer make the button visible.
        resendHandler.removeCallbacksAndMessages(null);
        resendButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Static and touches only the passed button; it runs from the delayed post.
     */
    private static void showResend(Button resendButton) {
        resendButton.setVisibility(View.VISIBLE);
    }

    private void onBackClick(View view) {
        // Shows a help dialog about the confirmation code and stays on this screen.
        DialogHelper.showDialog(this, StringIds.account_dialog_title, StringIds.confirmation_code_help);
    }

    private void onVerifyResult(Button resendButton, LoginResult result) {
        if (result == null) {
            return;
        }

        ProgressBar progressBar = findViewById(IdRes.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        // An error keeps the screen open for another try; success returns RESULT_OK to the caller.
        if (result.getStatus() == LoginResult.ResultStatus.ERROR) {
            int code = result.getCode();
            DialogHelper.showDialog(this, StringIds.account_dialog_title, code);

            // Once the limit is exceeded, the resend button is hidden and its pending reappearance
            // is cancelled.
            if (code == StringIds.error_limit_exceeded) {
                hideResend(resendButton);
            }
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    private boolean onEditorAction(EditText codeField, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitCode(codeField);
        }

        return false;
    }

    private void onSubmitClick(EditText codeField, View view) {
        submitCode(codeField);
    }

    private void onResendResult(Button resendButton, LoginResult result) {
        if (result == null) {
            return;
        }

        ProgressBar progressBar = findViewById(IdRes.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        if (result.getStatus() == LoginResult.ResultStatus.ERROR) {
            int code = result.getCode();
            DialogHelper.showDialog(this, StringIds.account_dialog_title, code);

            if (code == StringIds.error_limit_exceeded) {
                hideResend(resendButton);
            }
        } else {
            // A successful resend is only reported, because the click already restarted the
            // countdown.
            DialogHelper.showDialog(this, StringIds.account_dialog_title, StringIds.code_resent);
        }
    }

    private void onResendClick(Button resendButton, View view) {
        AuthService.resendConfirmationCode(this.username, resendResult);
        // The button is hidden at once, so it cannot be clicked again until the 30-second wait
        // ends.
        startResendCountdown(resendButton);
    }

    private boolean validateCode(Editable code, Button submitButton) {
        // The length rule lives in the view model, and its result sets both the error text and the
        // button state.
        boolean isValid = viewModel.isLongEnough(code.toString());
        TextInputLayout layout = findViewById(IdRes.code_input_layout);
        layout.setHelperText(null);

        if (!isValid) {
            layout.setError(getString(StringIds.error_invalid_code));
        } else {
            layout.setError(null);
        }

        submitButton.setEnabled(isValid);
        return isValid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            this.username = extras.getString("username");
        }

        // Without a non-empty username there is nothing to confirm, so the screen finishes as
        // cancelled before setting the layout.
        if (this.username == null || this.username.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(LayoutIds.activity_sign_up_confirmation_code);

        ViewModelProvider provider = new ViewModelProvider(this, new ViewModelFactory());
        viewModel = provider.get(MinLengthViewModel.class);

        TextView info = findViewById(IdRes.confirmation_info_text);
        String format = getResources().getString(StringIds.code_sent_to, username);
        info.setText(format);

        ImageButton backButton = findViewById(IdRes.confirmation_help_button);
        backButton.setOnClickListener(this::onBackClick);
        EditText codeField = findViewById(IdRes.code_input);
        Button submitButton = findViewById(IdRes.confirm_code_button);
        Button resendButton = findViewById(IdRes.resend_code_button);
        // The wait starts when the screen opens, so the first resend is possible only after 30
        // seconds.
        startResendCountdown(resendButton);

        verifyResult.observe(this, result -> onVerifyResult(resendButton, result));
        codeField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                validateCode(codeField.getText(), submitButton);
            }
        });
        codeField.setOnEditorActionListener((v, i, e) -> onEditorAction(codeField, v, i, e));
        submitButton.setOnClickListener(v -> onSubmitClick(codeField, v));
        resendResult.observe(this, result -> onResendResult(resendButton, result));
        resendButton.setOnClickListener(v -> onResendClick(resendButton, v));
    }
}
