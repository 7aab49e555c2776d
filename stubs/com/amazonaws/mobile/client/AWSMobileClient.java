/*
 * Unlike the SDK, which calls the Cognito service, this stub keeps each account as a JSON record
 * under "account." plus the username, and the signed-in name under "session.user", in a
 * SharedPreferences file opened by initialize. Methods that touch that file throw
 * IllegalStateException until initialize has run. Asynchronous calls queue on one daemon thread,
 * so they run in order. The sign-in challenge and the password reset pass their user to the later
 * confirm calls through two shared fields.
 */
package com.amazonaws.mobile.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobile.client.results.ForgotPasswordResult;
import com.amazonaws.mobile.client.results.ForgotPasswordState;
import com.amazonaws.mobile.client.results.SignInResult;
import com.amazonaws.mobile.client.results.SignInState;
import com.amazonaws.mobile.client.results.SignUpResult;
import com.amazonaws.mobile.client.results.Tokens;
import com.amazonaws.mobile.client.results.UserCodeDeliveryDetails;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.cognitoidp.model.CodeMismatchException;
import com.amazonaws.services.cognitoidp.model.InvalidParameterException;
import com.amazonaws.services.cognitoidp.model.InvalidPasswordException;
import com.amazonaws.services.cognitoidp.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidp.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidp.model.UserNotFoundException;
import com.amazonaws.services.cognitoidp.model.UsernameExistsException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the AWS Android SDK's AWSMobileClient (Cognito user pool sign-in). Accounts are
 * kept on the device in SharedPreferences; no mail is sent: sign-up and password-reset codes are
 * written to the log (tag "AWSMobileClient"). A signed-in user gets an ID token, an unsigned JWT
 * whose "cognito:username" claim names the user; the local backend replacement reads the user
 * from it. Errors are the Cognito model exceptions of the AWS Java SDK. Callbacks run on a worker
 * thread, as the SDK's do. As a credentials provider (for the Polly client) it hands out this
 * device's own key pair.
 */
public final class AWSMobileClient implements AWSCredentialsProvider {
    private static final String TAG = "AWSMobileClient";
    private static final String SESSION = "session.user";
    private static final AWSMobileClient INSTANCE = new AWSMobileClient();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cognito");
        t.setDaemon(true);
        return t;
    });
    private final List<UserStateListener> listeners = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private SharedPreferences store;
    /** The user who signed in with a temporary password and must now choose a new one. */
    private String challengedUser;
    /** The user whose password reset was asked for last. */
    private String resettingUser;

    private AWSMobileClient() {
    }

    public static AWSMobileClient getInstance() {
        return INSTANCE;
    }

    /**
     * The AWSConfiguration is ignored here, whereas the SDK reads its user pool settings from it;
     * initialize only opens the preferences file and reports the stored session state.
     */
    public void initialize(Context context, AWSConfiguration config, Callback<UserStateDetails> callback) {
        synchronized (this) {
            store = context.getSharedPreferences("aws_mobile_client", Context.MODE_PRIVATE);
        }
        worker.execute(() -> callback.onResult(new UserStateDetails(
                isSignedIn() ? UserState.SIGNED_IN : UserState.SIGNED_OUT)));
    }

    /**
     * The administrator's way to create an account with a temporary password (Cognito's
     * AdminCreateUser): the first sign-in with it asks for a new password.
     */
    public void adminCreateUser(String username, String temporaryPassword) throws Exception {
        if (account(username) != null) {
            throw error(new UsernameExistsException("User already exists"), "UsernameExistsException");
        }
        save(username, newAccount(temporaryPassword).put("confirmed", true).put("temporary", true));
    }

    /**
     * In androidx getAdapter is public; in this stub it is package-private.
     */
    public boolean isSignedIn() {
        return prefs().getString(SESSION, null) != null;
    }

    public String getUsername() {
        return prefs().getString(SESSION, null);
    }

    public Tokens getTokens() throws Exception {
        String user = getUsername();
        JSONObject account = user == null ? null : account(user);
        if (account == null) {
            throw new Exception("No cached session.");
        }
        // A fresh token is minted on every call, with exp one hour after iat. There are no cached
        // tokens to refresh, and the email claim simply repeats the username.
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("sub", account.getString("sub"))
                .put("cognito:username", user).put("email", user).put("token_use", "id")
                .put("iat", now).put("exp", now + 3600);
        return new Tokens(base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(claims.toString()) + ".");
    }

    /**
     * validationData is ignored here, unlike the SDK, which passes it to the user pool.
     */
    public void signIn(String username, String password, Map<String, String> validationData,
            Callback<SignInResult> callback) {
        prefs();
        worker.execute(() -> {
            try {
                JSONObject account = existing(username);
                if (!hash(password, account.getString("salt")).equals(account.getString("hash"))) {
                    throw error(new NotAuthorizedException("Incorrect username or password."), "NotAuthorizedException");
                }
                if (!account.getBoolean("confirmed")) {
                    throw error(new UserNotConfirmedException("User is not confirmed."), "UserNotConfirmedException");
                }
                if (account.optBoolean("temporary")) {
                    challengedUser = username;
                    callback.onResult(new SignInResult(SignInState.NEW_PASSWORD_REQUIRED));
                    return;
                }
                startSession(username);
                callback.onResult(new SignInResult(SignInState.DONE));
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }

    /** Answers NEW_PASSWORD_REQUIRED: the new password replaces the temporary one. */
    public void confirmSignIn(String newPassword, Callback<SignInResult> callback) {
        prefs();
        worker.execute(() -> {
            try {
                if (challengedUser == null) {
                    // Only PagerTabStrip counts as decor here. androidx treats any child whose
                    // class carries its DecorView annotation, PagerTitleStrip included, as decor,
                    // so such a child would be laid out as a page in this stub.
                    throw error(new NotAuthorizedException("No sign-in challenge to answer."), "NotAuthorizedException");
                }
                checkPolicy(newPassword);
                JSONObject account = existing(challengedUser);
                save(challengedUser, setPassword(account, newPassword).put("temporary", false));
                startSession(challengedUser);
                challengedUser = null;
                callback.onResult(new SignInResult(SignInState.DONE));
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * attributes and validationData are both ignored; only the username and the password are
     * stored.
     */
    public void signUp(String username, String password, Map<String, String> attributes,
            Map<String, String> validationData, Callback<SignUpResult> callback) {
        prefs();
        worker.execute(() -> {
            try {
                if (account(username) != null) {
                    throw error(new UsernameExistsException("An account with the given email already exists."), "UsernameExistsException");
                }
                checkPolicy(password);
                save(username, newAccount(password).put("confirmed", false).put("code", sendCode(username, "confirmation")));
                callback.onResult(new SignUpResult(false));
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }

    public void confirmSignUp(String username, String code, Callback<SignUpResult> callback) {
        prefs();
        worker.execute(() -> {
            try {
                JSONObject account = existing(username);
                // An account that is already confirmed is accepted again here and reported as
                // confirmed, where Cognito rejects confirming a confirmed user.
                if (!account.getBoolean("confirmed")) {
                    if (!code.equals(account.optString("code"))) {
                        throw error(new CodeMismatchException("Invalid verification code provided, please try again."), "CodeMismatchException");
                    }
                    account.put("confirmed", true).remove("code");
                    save(username, account);
                }
                callback.onResult(new SignUpResult(true));
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }

    public void resendSignUp(String username, Callback<SignUpResult> callback) {
        prefs();
        worker.execute(() -> {
            try {
                JSONObject account = existing(username);
                if (account.getBoolean("confirmed")) {
                    throw error(new InvalidParameterException("User is already confirmed."), "InvalidParameterException");
                }
                save(username, account.put("code", sendCode(username, "confirmation")));
                callback.onResult(new SignUpResult(false));
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }

    public void forgotPassword(String username, Callback<ForgotPasswordResult> callback) {
        prefs();
        worker.execute(() -> {
            try {
                JSONObject account = existing(username);
                if (!account.getBoolean("confirmed")) {
                    throw error(new InvalidParameterException(
                            "Cannot reset password for the user as there is no registered/verified email."), "InvalidParameterException");
                }
                save(username, account.put("resetCode", sendCode(username, "password reset")));
                resettingUser = username;
                callback.onResult(new ForgotPasswordResult(ForgotPasswordState.CONFIRMATION_CODE,
                        new UserCodeDeliveryDetails(username)));
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }

    public void confirmForgotPassword(String newPassword, String code, Callback<ForgotPasswordResult> callback) {
        prefs();
        worker.execute(() -> {
            try {
                JSONObject account = resettingUser == null ? null : account(resettingUser);
                if (account == null || !code.equals(account.optString("resetCode"))) {
                    throw error(new CodeMismatchException("Invalid verification code provided, please try again."), "CodeMismatchException");
                }
                checkPolicy(newPassword);
                account.remove("resetCode");
                save(resettingUser, setPassword(account, newPassword).put("temporary", false));
                callback.onResult(new ForgotPasswordResult(ForgotPasswordState.DONE,
                        new UserCodeDeliveryDetails(resettingUser)));
                resettingUser = null;
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }

    public void changePassword(String oldPassword, String newPassword, Callback<Void> callback) {
        prefs();
        worker.execute(() -> {
            try {
                String user = getUsername();
                if (user == null) {
                    throw error(new NotAuthorizedException("Access Token has been revoked"), "NotAuthorizedException");
                }
                JSONObject account = existing(user);
                if (!hash(oldPassword, account.getString("salt")).equals(account.getString("hash"))) {
                    throw error(new NotAuthorizedException("Incorrect username or password."), "NotAuthorizedException");
                }
                checkPolicy(newPassword);
                save(user, setPassword(account, newPassword));
                // androidx uses its own ViewPager.LayoutParams; this stub uses FrameLayout's, and
                // isBottom reads only their gravity.
                callback.onResult(null);
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * options is ignored, so a global sign-out or token invalidation asked for through it has no
     * effect beyond clearing the local session.
     */
    public void signOut(SignOutOptions options) {
        boolean wasSignedIn = isSignedIn();
        prefs().edit().remove(SESSION).commit();
        if (wasSignedIn) {
            notifyListeners(UserState.SIGNED_OUT);
        }
    }

    /** Nothing here waits for a sign-in, so there is nothing to release. */
    public void releaseSignInWait() {
    }

    public void addUserStateListener(UserStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public AWSCredentials getCredentials() {
        SharedPreferences p = prefs();
        String key = p.getString("device.key", null);
        if (key == null) {
            key = "LOCAL" + Long.toHexString(random.nextLong()).toUpperCase();
            p.edit().putString("device.key", key).putString("device.secret", UUID.randomUUID().toString()).commit();
        }
        return new BasicAWSCredentials(key, p.getString("device.secret", ""));
    }

    /**
     * refresh does nothing in this stub; the device key pair stays the same until the preferences
     * are cleared.
     */
    @Override
    public void refresh() {
    }

    private SharedPreferences prefs() {
        if (store == null) {
            throw new IllegalStateException("AWSMobileClient is not initialized.");
        }
        return store;
    }

    private JSONObject account(String username) throws Exception {
        String json = prefs().getString("account." + username, null);
        return json == null ? null : new JSONObject(json);
    }

    private JSONObject existing(String username) throws Exception {
        JSONObject account = account(username);
        if (account == null) {
            throw error(new UserNotFoundException("User does not exist."), "UserNotFoundException");
        }
        return account;
    }

    private void save(String username, JSONObject account) {
        prefs().edit().putString("account." + username, account.toString()).commit();
    }

    private JSONObject newAccount(String password) throws Exception {
        return setPassword(new JSONObject().put("sub", UUID.randomUUID().toString()), password);
    }

    private JSONObject setPassword(JSONObject account, String password) throws Exception {
        String salt = Long.toHexString(random.nextLong());
        return account.put("salt", salt).put("hash", hash(password, salt));
    }

    /**
     * Only a minimum length of 8 is enforced here, whereas Cognito applies whatever password
     * policy the user pool configures.
     */
    private void checkPolicy(String password) {
        if (password == null || password.length() < 8) {
            throw error(new InvalidPasswordException("Password did not conform with policy: Password not long enough"), "InvalidPasswordException");
        }
    }

    /** Makes a six-digit code and "sends" it: the log is this stand-in's mailbox. */
    private String sendCode(String username, String purpose) {
        String code = String.format("%06d", random.nextInt(1000000));
        android.util.Log.i(TAG, "The " + purpose + " code for " + username + " is " + code);
        return code;
    }

    private void startSession(String username) {
        prefs().edit().putString(SESSION, username).commit();
        notifyListeners(UserState.SIGNED_IN);
    }

    private void notifyListeners(UserState state) {
        for (UserStateListener l : listeners) {
            l.onUserStateChanged(new UserStateDetails(state));
        }
    }

    private static <E extends AmazonServiceException> E error(E e, String code) {
        e.setErrorCode(code);
        e.setStatusCode(400);
        e.setServiceName("AWSCognitoIdentityProvider");
        return e;
    }

    private static String hash(String password, String salt) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    private static String base64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
