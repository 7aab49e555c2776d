/*
 * Checks the screens that ask a reader to sign in for a cloud voice or for translation, or that
 * report a voice setup error. Each button must either start the sign-up or login screen for a
 * result, or finish with a set result code. Each test begins with the local backend running and
 * nobody signed in. open starts a screen with the engine name "Amazon Polly"; startedBy and
 * assertResult check what one button press does.
 */
package com.velvara.evoicereader.ui.account;

import static com.velvara.evoicereader.ui.account.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.res.IdRes;
import app.res.StringIds;

import com.velvara.evoicereader.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The prompts that send a reader to sign in, or back, lead where their buttons say. */
@RunWith(RobolectricTestRunner.class)
public class LoginRequiredScreensTest {
    @Before
    public void setUp() throws Exception {
        startServices();
    }

    private static <T extends Activity> T open(Class<T> type) {
        // The engine name appears in the screen's message and, for the engine screens, comes back
        // in the result.
        return start(type, new Intent(App.context, type).putExtra("engineName", "Amazon Polly"));
    }

    private static Intent startedBy(Activity from, int button, Class<?> expected) {
        click(from, button);
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void assertResult(Activity activity, int button, int code, String engineName) {
        click(activity, button);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(code, shadow.getResultCode());
        // A screen that finishes without a result intent gives null here, as the translation
        // screens do.
        assertEquals(engineName, shadow.getResultIntent() == null ? null : shadow.getResultIntent().getStringExtra("engineName"));
    }

    @Test
    public void eachButtonLeadsWhereItSays() throws Exception {
        LoginRequiredActivity voices = open(LoginRequiredActivity.class);
        assertEquals(string(StringIds.engineLoginRequiredMessage, "Amazon Polly"), text(voices, IdRes.loginRequiredText));
        startedBy(voices, IdRes.signUpPromptButton, SignUpActivity.class);
        Intent login = startedBy(voices, IdRes.loginPromptButton, LoginActivity.class);
        // A cancelled login leaves the prompt open; once a real account exists and is signed in,
        // an OK result finishes it with code 1.
        shadowOf(voices).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertFalse(voices.isFinishing());
        createAccount("hal@example.com", "hals-pass1");
        signIn("hal@example.com", "hals-pass1");
        shadowOf(voices).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(voices).getResultCode());
        // The other-engine button returns 2 and dismiss returns 3, both with the engine name.
        assertResult(open(LoginRequiredActivity.class), IdRes.otherEngineButton, 2, "Amazon Polly");
        assertResult(open(LoginRequiredActivity.class), IdRes.dismissButton, 3, "Amazon Polly");

        LoginRequiredForTranslationActivity signedIn = open(LoginRequiredForTranslationActivity.class);
        // While signed in, the translation prompt labels its sign-up button as continue and
        // finishes with code 1; after sign-out the same button starts sign-up.
        assertEquals(string(StringIds.continueLabel), text(signedIn, IdRes.signUpPromptButton));
        assertResult(signedIn, IdRes.signUpPromptButton, 1, null);
        app.auth.AuthService.signOut2();
        LoginRequiredForTranslationActivity translation = open(LoginRequiredForTranslationActivity.class);
        startedBy(translation, IdRes.signUpPromptButton, SignUpActivity.class);
        startedBy(translation, IdRes.loginPromptButton, LoginActivity.class);
        assertResult(translation, IdRes.dismissButton, 2, null);

        // The setup error screen answers retry with 1 and dismiss with 2, echoing the engine name.
        QuameTixSetupErrorActivity setupError = open(QuameTixSetupErrorActivity.class);
        assertEquals(string(StringIds.cloud_tts_setup_error_message, "Amazon Polly"), text(setupError, IdRes.id_error_message));
        assertResult(setupError, IdRes.retry_button, 1, "Amazon Polly");
        assertResult(open(QuameTixSetupErrorActivity.class), IdRes.dismiss_button, 2, "Amazon Polly");
    }
}
