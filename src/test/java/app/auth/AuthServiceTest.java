/*
 * Takes one account through its whole life against the local backend started in setUp: sign-up and
 * its confirmation code, failed and successful sign-ins, a password change, a reset by mailed
 * code, and an invited account's first sign-in with a temporary password. Every call posts into
 * the same LiveData. Accounts.await reads that value and then clears it, so each assertion sees
 * what the call just before it posted.
 */
package app.auth;

import static app.auth.Accounts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.MutableLiveData;

import com.amazonaws.mobile.client.AWSMobileClient;

import app.res.StringIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {
    private final MutableLiveData<LoginResult> result = new MutableLiveData<>();

    @Before
    public void setUp() throws Exception {
        Accounts.start();
    }

    @Test
    public void signUpConfirmSignInResetChangeAndTemporaryPassword() throws Exception {
        String user = "new.reader@example.org";
        AuthService.signUp(user, "Password1", result);
        // The code is "mailed" to the log; the screens check the id AuthService posts.
        assertEquals(StringIds.user_not_confirmed, await(result).getCode());
        // The code is parsed from the newest log line of the sign-in client, so it must be read
        // right after sign-up, before a later call can log something newer.
        String code = Accounts.lastCode();
        AuthService.signIn(user, "Password1", result);
        assertEquals(StringIds.errorUserNotConfirmed, await(result).getCode());
        AuthService.confirmSignUp(code, user, result);
        assertEquals(LoginResult.ResultStatus.SUCCESS, await(result).getStatus());

        AuthService.signIn(user, "Wrong-password", result);
        assertEquals(StringIds.loginFailed, await(result).getCode());
        AuthService.signIn(user, "Password1", result);
        // A successful sign-in posts the user name as its message.
        assertEquals(user, await(result).getMessage());
        assertTrue(AuthService.isLoggedIn());
        assertEquals(user, AuthService.getLoggedInUsername());

        AuthService.changePassword("Password1", "Password2", result);
        assertEquals(LoginResult.ResultStatus.SUCCESS, await(result).getStatus());
        AuthService.signOut2();
        assertFalse(AuthService.isLoggedIn());

        AuthService.requestPasswordReset(user, result);
        assertEquals(user, await(result).getMessage());
        AuthService.confirmPasswordReset(Accounts.lastCode(), "Password3", result);
        assertEquals(LoginResult.ResultStatus.SUCCESS, await(result).getStatus());
        // The password from before the reset must now fail, which proves the reset replaced it.
        AuthService.signIn(user, "Password2", result);
        assertEquals(StringIds.loginFailed, await(result).getCode());
        AuthService.signIn(user, "Password3", result);
        assertEquals(user, await(result).getMessage());
        AuthService.signOut2();

        AWSMobileClient.getInstance().adminCreateUser("invited@example.org", "Temporary1");
        AuthService.signIn("invited@example.org", "Temporary1", result);
        // An admin-created account cannot finish signing in until it sets its own password through
        // confirmSignIn.
        assertEquals(StringIds.errorTempPasswordChangeRequired, await(result).getCode());
        AuthService.confirmSignIn("Own-password1", result);
        assertEquals(LoginResult.ResultStatus.SUCCESS, await(result).getStatus());
        assertEquals("invited@example.org", AuthService.getLoggedInUsername());
    }
}
