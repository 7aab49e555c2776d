/*
 * Walks the account screens end to end under Robolectric: signing up, confirming the code, signing
 * in and out, and resetting or changing passwords. Screens never start one another here. Each test
 * reads the Intent an activity asked to start and starts that activity itself with it. Later it
 * hands the child's result back with receiveResult, so the parent's reaction to RESULT_OK can be
 * checked. Confirmation and reset codes are read with codeFromLog under each flow's label.
 */
package com.velvara.evoicereader.ui.account;

import static com.velvara.evoicereader.ui.account.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.auth.AuthService;
import app.res.IdRes;
import app.res.StringIds;

import com.velvara.evoicereader.App;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Signing up, in and out, confirming the code and setting passwords, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowsTest {
    @Before
    public void setUp() throws Exception {
        startServices();
    }

    /**
     * Takes the next started Intent off the shadow's queue and fails unless it targets the
     * expected class. The waits use peekNextStartedActivity so the Intent stays queued for this
     * call.
     */
    private static Intent started(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Builds the Intent with the username extra that the screens here read.
     */
    private static Intent withUser(Class<?> type, String user) {
        return new Intent(App.context, type).putExtra("username", user);
    }

    @Test
    public void signUpConfirmSeeMyAccountAndSignOut() throws Exception {
        SignUpActivity signUp = start(SignUpActivity.class, new Intent());
        type(signUp, IdRes.username_input, "ann@example");
        type(signUp, IdRes.password_input, "short");
        click(signUp, IdRes.sign_up_button);
        // Both values are rejected before anything is sent: each field shows its own error, and no
        // screen is started.
        assertTrue(texts(signUp.getWindow().getDecorView()).contains(string(StringIds.error_invalid_username)));
        assertTrue(texts(signUp.getWindow().getDecorView()).contains(string(StringIds.error_invalid_password)));
        assertNull(shadowOf(signUp).getNextStartedActivity());

        type(signUp, IdRes.username_input, "ann@example.com");
        type(signUp, IdRes.password_input, "first-pass1");
        click(signUp, IdRes.sign_up_button);
        // Sign-up answers asynchronously, so the test waits until a started activity is queued.
        waitFor("the code screen", () -> shadowOf(signUp).peekNextStartedActivity() != null);
        Intent confirmIntent = started(signUp, SignUpConfirmationCodeActivity.class);

        SignUpConfirmationCodeActivity confirm = start(SignUpConfirmationCodeActivity.class, confirmIntent);
        type(confirm, IdRes.code_input, codeFromLog("confirmation", "ann@example.com"));
        click(confirm, IdRes.confirm_code_button);
        waitFor("the confirmation", confirm::isFinishing);
        // A correct code makes the code screen finish with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());

        // Handing that result back to the sign-up screen is what makes it open My account.
        shadowOf(signUp).receiveResult(confirmIntent, Activity.RESULT_OK, null);
        waitFor("My account", () -> shadowOf(signUp).peekNextStartedActivity() != null);
        MyAccountActivity account = start(MyAccountActivity.class, started(signUp, MyAccountActivity.class));
        assertEquals(string(StringIds.signed_in_as, "ann@example.com"), text(account, IdRes.username_text));
        waitFor("the credit", () -> text(account, IdRes.usage_text).contains("Amazon Polly: 0 characters left"));

        // Signing out takes effect at once: right after the click, no one is logged in and the
        // screen is finishing.
        click(account, IdRes.sign_out_button);
        assertFalse(AuthService.isLoggedIn());
        assertTrue(account.isFinishing());
    }

    @Test
    public void wrongPasswordThenUnconfirmedAccountGetsTheCodeAgain() throws Exception {
        String user = "bob@example.com";
        // The account is left unconfirmed, so a correct password leads to the code screen instead
        // of My account.
        signUp(user, "bobs-pass1");

        LoginActivity login = start(LoginActivity.class, withUser(LoginActivity.class, user));
        type(login, IdRes.passwordInput, "wrong-pass1");
        click(login, IdRes.loginButton);
        // A wrong password shows the loginFailed message in a dialog and starts no screen.
        waitFor("the error", () -> string(StringIds.loginFailed).equals(dialogMessage()));

        type(login, IdRes.passwordInput, "bobs-pass1");
        click(login, IdRes.loginButton);
        waitFor("the code screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent confirmIntent = started(login, SignUpConfirmationCodeActivity.class);
        SignUpConfirmationCodeActivity confirm = start(SignUpConfirmationCodeActivity.class, confirmIntent);
        View resend = confirm.findViewById(IdRes.resend_code_button);
        // The resend button stays hidden until 30 seconds of main-looper time have passed.
        assertEquals(View.INVISIBLE, resend.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.VISIBLE, resend.getVisibility());

        resend.performClick();
        waitFor("the resent code", () -> string(StringIds.code_resent).equals(dialogMessage()));
        // Resending hides the button again, and the code is read from the log only after the
        // resend.
        assertEquals(View.INVISIBLE, resend.getVisibility());
        type(confirm, IdRes.code_input, codeFromLog("confirmation", user));
        click(confirm, IdRes.confirm_code_button);
        waitFor("the confirmation", confirm::isFinishing);

        shadowOf(login).receiveResult(confirmIntent, Activity.RESULT_OK, null);
        waitFor("My account", () -> shadowOf(login).peekNextStartedActivity() != null);
        started(login, MyAccountActivity.class);
        assertTrue(AuthService.isLoggedIn());
    }

    @Test
    public void forgottenPasswordIsResetInTwoSteps() throws Exception {
        String user = "cat@example.com";
        createAccount(user, "old-pass12");
        LoginActivity login = start(LoginActivity.class, withUser(LoginActivity.class, user));
        click(login, IdRes.forgotPasswordButton);
        // The login screen hands its username on, and step 2 receives the same value from step 1.
        Intent step1Intent = started(login, PasswordResetStep1Activity.class);

        PasswordResetStep1Activity step1 = start(PasswordResetStep1Activity.class, step1Intent);
        click(step1, IdRes.send_code_button);
        waitFor("step 2", () -> shadowOf(step1).peekNextStartedActivity() != null);
        Intent step2Intent = started(step1, PasswordResetStep2Activity.class);
        assertEquals(user, step2Intent.getStringExtra("username"));

        PasswordResetStep2Activity step2 = start(PasswordResetStep2Activity.class, step2Intent);
        type(step2, IdRes.code_input, codeFromLog("password reset", user));
        type(step2, IdRes.password_input, "new-pass12");
        click(step2, IdRes.reset_password_button);
        waitFor("the new password", step2::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(step2).getResultCode());

        // Results pass back down the chain: step 2's RESULT_OK makes step 1 finish with RESULT_OK,
        // and that makes the login screen show the password-updated message.
        shadowOf(step1).receiveResult(step2Intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(step1).getResultCode());
        shadowOf(login).receiveResult(step1Intent, Activity.RESULT_OK, null);
        assertEquals(string(StringIds.passwordUpdatedMessage), dialogMessage());

        // Only the new password is used here, so reaching My account shows that the reset took
        // effect.
        type(login, IdRes.passwordInput, "new-pass12");
        click(login, IdRes.loginButton);
        waitFor("My account", () -> shadowOf(login).peekNextStartedActivity() != null);
        started(login, MyAccountActivity.class);
    }

    @Test
    public void passwordChangedFromMyAccountAndTemporaryPasswordReplaced() throws Exception {
        String user = "dan@example.com";
        createAccount(user, "old-pass12");
        signIn(user, "old-pass12");
        MyAccountActivity account = start(MyAccountActivity.class, new Intent());
        click(account, IdRes.change_password_button);
        Intent changeIntent = started(account, ChangePasswordActivity.class);
        ChangePasswordActivity change = start(ChangePasswordActivity.class, changeIntent);
        type(change, IdRes.password_input, "old-pass12");
        type(change, IdRes.new_password_input, "new-pass12");
        click(change, IdRes.submit_button);
        waitFor("the change", change::isFinishing);
        // The change screen's result makes My account show the password-updated message.
        shadowOf(account).receiveResult(changeIntent, Activity.RESULT_OK, null);
        assertEquals(string(StringIds.passwordUpdatedMessage), dialogMessage());
        // Signing out and back in with the new password shows the change was stored.
        AuthService.signOut2();
        signIn(user, "new-pass12");
        assertTrue(AuthService.isLoggedIn());
        AuthService.signOut2();

        String temp = "eve@example.com";
        // An account created by an admin with a temporary password has to set its own password
        // before it can sign in.
        AuthService.getMobileClient().adminCreateUser(temp, "temp-pass1");
        LoginActivity login = start(LoginActivity.class, withUser(LoginActivity.class, temp));
        type(login, IdRes.passwordInput, "temp-pass1");
        click(login, IdRes.loginButton);
        waitFor("the new-password screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        // The login shows a toast saying a new password is needed and opens
        // ChangeTempPasswordActivity instead of My account.
        assertEquals(string(StringIds.errorTempPasswordChangeRequired), ShadowToast.getTextOfLatestToast());
        Intent tempIntent = started(login, ChangeTempPasswordActivity.class);
        ChangeTempPasswordActivity setNew = start(ChangeTempPasswordActivity.class, tempIntent);
        type(setNew, IdRes.new_password_input, "own-pass12");
        click(setNew, IdRes.submit_button);
        waitFor("the new password", setNew::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setNew).getResultCode());
        // Setting its own password leaves the new user signed in.
        assertEquals(temp, AuthService.getLoggedInUsername());
    }
}
