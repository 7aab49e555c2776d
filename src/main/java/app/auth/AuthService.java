/*
 * Wraps the AWSMobileClient singleton to run a Cognito account flow: sign-up, confirmation,
 * resending codes, sign-in, the new-password challenge, password change and reset, sign-out and
 * login checks. initializeClient must run first, and its success callback registers a user-state
 * listener that signs the user out when tokens become invalid. Each request method hands a
 * Callback to the client, whose onResult and onError hop to the UI thread. There the outcome or
 * exception type is mapped to a LoginResult and posted on the caller's MutableLiveData. Several
 * methods also guard the request call itself: if it throws, the failure goes to CrashReporter and
 * a fixed error result is posted.
 */
package app.auth;

import logging.Log;

import crash.CrashReporter;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.SignOutOptions;
import com.amazonaws.mobile.client.UserState;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.client.results.ForgotPasswordResult;
import com.amazonaws.mobile.client.results.ForgotPasswordState;
import com.amazonaws.mobile.client.results.SignInResult;
import com.amazonaws.mobile.client.results.SignUpResult;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.cognitoidp.model.InvalidParameterException;
import com.amazonaws.services.cognitoidp.model.LimitExceededException;
import com.amazonaws.services.cognitoidp.model.PasswordResetRequiredException;
import com.amazonaws.services.cognitoidp.model.TooManyRequestsException;
import com.amazonaws.services.cognitoidp.model.UserLambdaValidationException;
import com.amazonaws.services.cognitoidp.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidp.model.UsernameExistsException;
import com.velvara.evoicereader.App;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.res.StringIds;

/**
 * Has only static members and no fields of its own, so all session state lives in the
 * AWSMobileClient singleton.
 */
public class AuthService
{
	/**
	 * Invoked from the success callback of initialize in initializeClient, so listeners attach
	 * only after the client has reported its starting user state.
	 */
	static void registerAuthListeners()
	{
		registerUserStateListener();
	}

	/**
	 * Changes the signed-in user's password from oldPassword to newPassword. Success posts
	 * ResultStatus.SUCCESS, and every error posts passwordChangeFailed without looking at the
	 * exception type. There is no surrounding try, so an exception thrown synchronously by the
	 * client call reaches the caller.
	 */
	public static void changePassword(final String oldPassword, String newPassword, final MutableLiveData<LoginResult> liveData)
	{
		getMobileClient().changePassword(oldPassword, newPassword, new Callback<Void>()
		{
			@Override
			public void onResult(Void aVoid)
			{
				// The client reports on its own thread, and MutableLiveData.setValue must run on
				// the main thread, so both outcomes are posted through runOnUiThread.
				ThreadUtils.runOnUiThread(() -> handleResult(liveData));
			}

			@Override
			public void onError(Exception e)
			{
				ThreadUtils.runOnUiThread(() -> handleError(e, liveData));
			}

			// setValue is wrapped so that a failure while publishing is only logged; the observer
			// then receives no result for this request.
			private static void handleError(Exception e, MutableLiveData liveData)
			{
				try {
					if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Failed to change the temporary the password.", e);
					liveData.setValue(new LoginResult(StringIds.passwordChangeFailed));
				}
				catch (Exception ex) {
					if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
				}
			}

			private static void handleResult(MutableLiveData liveData)
			{
				try {
					liveData.setValue(new LoginResult(LoginResult.ResultStatus.SUCCESS));
				}
				catch (Exception ex) {
					if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
				}
			}
		});
	}

	/**
	 * tempPassword answers the NEW_PASSWORD_REQUIRED challenge returned by signIn. Both outcomes
	 * reuse the change-password result ids.
	 */
	public static void confirmSignIn(final String tempPassword, final MutableLiveData<LoginResult> liveData)
	{
		// Answers the challenge for the sign-in started by the preceding signIn call. The
		// SignInResult content is not inspected, so every onResult posts SUCCESS.
		getMobileClient().confirmSignIn(tempPassword, new Callback<SignInResult>()
		{
			@Override
			public void onResult(final SignInResult result)
			{
				ThreadUtils.runOnUiThread(() -> handleResult(liveData));
			}

			@Override
			public void onError(Exception e)
			{
				ThreadUtils.runOnUiThread(() -> handleError(e, liveData));
			}

			private static void handleError(Exception e, MutableLiveData liveData)
			{
				try {
					if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Failed to change the temporary the password.", e);
					liveData.setValue(new LoginResult(StringIds.passwordChangeFailed));
				}
				catch (Exception ex) {
					if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
				}
			}

			private static void handleResult(MutableLiveData liveData)
			{
				try {
					liveData.setValue(new LoginResult(LoginResult.ResultStatus.SUCCESS));
				}
				catch (Exception ex) {
					if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
				}
			}
		});
	}

	/**
	 * Checks the code sent after signUp or resendConfirmationCode. Before calling the client it
	 * logs a CONFIRM_SIGN_UP analytics event with method "email".
	 */
	public static void confirmSignUp(final String confCode, final String username, final MutableLiveData<LoginResult> liveData)
	{
		try {
			final Bundle params = new Bundle();
			params.putString("method", "email");
			CrashReporter.logEvent("CONFIRM_SIGN_UP", params);
			// The client takes the username before the code, which is the reverse of this method's
			// parameter order.
			getMobileClient().confirmSignUp(username, confCode, new Callback<SignUpResult>()
			{
				@Override
				public void onResult(SignUpResult signUpResult)
				{
					ThreadUtils.runOnUiThread(() -> handleResult(signUpResult, liveData, username));
				}

				@Override
				public void onError(Exception e)
				{
					ThreadUtils.runOnUiThread(() -> handleError(e, username, liveData));
				}

				// AmazonServiceException extends AmazonClientException, so it is tested first;
				// otherwise a rejected code would land in the clientError branch. A service error
				// posts confirmationFailed and a client error posts clientError. An exception of
				// neither type posts nothing.
				private static void handleError(Exception e, String username, MutableLiveData liveData)
				{
					try {
						LoginResult err = null;
						if (e instanceof AmazonServiceException) {
							String msg = "SignUp confirmation failed with a service exception for username '" + username + "'";
							if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", msg, e);
							err = new LoginResult(StringIds.confirmationFailed);
						} else if (e instanceof AmazonClientException) {
							if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Confirmation failed with a client exception", e);
							err = new LoginResult(StringIds.clientError);
						}
						if (err != null) {
							liveData.setValue(err);
						}
					}
					catch (Exception ex) {
						if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
					}
				}

				private static void handleResult(SignUpResult signUpResult, MutableLiveData liveData, String username)
				{
					try {
						LoginResult res = null;
						// true means the account is now confirmed. false is reported with the same
						// confirmationFailed id as a service error, so the UI cannot tell the two
						// apart.
						if (signUpResult.getConfirmationState()) {
							if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Account confirmed.");
							res = new LoginResult(LoginResult.ResultStatus.SUCCESS);
						} else {
							String msg = "Confirmation failed for username '" + username + "'";
							if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", msg);
							res = new LoginResult(StringIds.confirmationFailed);
						}
						if (res != null) {
							liveData.setValue(res);
						}
					}
					catch (Exception ex) {
						if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
					}
				}
			});
		}
		catch (final Exception e) {
			// Covers synchronous failures of logEvent or of the client call. The error is recorded
			// with the username, and postGenericError posts confirmationFailed on the UI thread.
			final String s = "SignUp confirmation API failed. User affected is '" + username + "'";
			CrashReporter.recordException(new Exception(s, e));
			ThreadUtils.runOnUiThread(() -> postGenericError(liveData));
		}
	}

	/**
	 * Returns the process-wide singleton as it is; it does not initialize it.
	 */
	public static AWSMobileClient getMobileClient()
	{
		return AWSMobileClient.getInstance();
	}

	/**
	 * Records the exception and returns null instead of throwing when the client cannot supply a
	 * username. isLoggedIn relies on this null to answer false.
	 */
	public static String getLoggedInUsername()
	{
		try {
			return AWSMobileClient.getInstance().getUsername();
		}
		catch (final Exception e) {
			CrashReporter.recordException(new Exception("getLoggedInUsername API failed.", e));
		}
		return null;
	}

	/**
	 * Builds an AWSConfiguration from an inline JSON document with identity-pool, user-pool and
	 * API-endpoint sections, then initializes the singleton. A JSON parse error and an initialize
	 * error are both only recorded with CrashReporter. Nothing is returned, so a caller cannot
	 * tell whether initialization succeeded.
	 */
	public static void initializeClient(Context appContext)
	{
		try {
			final JSONObject awsConfig = new JSONObject("{\n"
					+ "  \"IdentityManager\": {\n"
					+ "      \"Default\": {}\n"
					+ "  },\n"
					+ "  \"CredentialsProvider\": {\n"
					+ "      \"CognitoIdentity\": {\n"
					+ "          \"Default\": {\n"
					+ "              \"PoolId\": \"IDENTITY_POOL_ID\",\n"
					+ "              \"Region\": \"eu-central-1\"\n"
					+ "          }\n"
					+ "      }\n"
					+ "  },\n"
					+ "  \"CognitoUserPool\": {\n"
					+ "    \"Default\": {\n"
					+ "      \"PoolId\": \"USER_POOL_ID\",\n"
					+ "      \"AppClientId\": \"APP_CLIENT_ID\",\n"
					+ "      \"AppClientSecret\": \"APP_CLIENT_SECRET\",\n"
					+ "      \"Region\": \"eu-central-1\"\n"
					+ "    }\n"
					+ "  },\n"
					+ "  \"API\": {\n"
					+ "    \"endpoints\": [{\n"
					+ "      \"name\": \"Speak-API\",\n"
					+ "      \"endpoint\": \"https://api.example/prod/speak\"\n"
					+ "    }]\n"
					+ "  }\n"
					+ "}");
			AWSConfiguration config = new AWSConfiguration(awsConfig);
			// getApplicationContext makes the singleton keep the application context even when an
			// Activity context is passed in.
			AWSMobileClient.getInstance().initialize(appContext.getApplicationContext(), config, new Callback<UserStateDetails>()
			{
				@Override
				public void onResult(UserStateDetails result)
				{
					// The listener is registered only on this path. If initialize reports an
					// error, no listener is attached and an invalid token never triggers signOut2.
					registerAuthListeners();
				}

				@Override
				public void onError(Exception e)
				{
					CrashReporter.recordException(new Exception("Failed to initialize the Security Provider.", e));
				}
			});
		}
		catch (final Exception e) {
			CrashReporter.recordException(new Exception("Failed to initialize the Security Provider.", e));
		}
	}

	/**
	 * True only when the client reports a signed-in session and a username is also available. A
	 * null from getLoggedInUsername, which follows a recorded failure, gives false.
	 */
	public static boolean isLoggedIn()
	{
		try {
			return AWSMobileClient.getInstance().isSignedIn() && getLoggedInUsername() != null;
		}
		catch (IllegalStateException e) {
			initializeClient(App.context);
			if (Log.isLoggable("AUTH", android.util.Log.ERROR))	Log.error("AUTH", "AWS client not initialized yet.", e);
		}
		catch (final Exception e) {
			CrashReporter.recordException(new Exception("IsLoggedIn API failed.", e));
		}
		return false;
	}

	/**
	 * Fallback posters used by the outer catch blocks. Each posts one fixed error id and calls
	 * setValue, so callers wrap it in runOnUiThread. This one posts confirmationFailed for
	 * confirmSignUp.
	 */
	private static void postGenericError(final MutableLiveData liveData)
	{
		try {
			liveData.setValue(new LoginResult(StringIds.confirmationFailed));
		}
		catch (Exception ex) {
			if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
		}
	}

	/**
	 * Used by signIn when the request call itself throws.
	 */
	private static void postSignInError(final MutableLiveData liveData)
	{
		try {
			liveData.setValue(new LoginResult(StringIds.loginFailed));
		}
		catch (Exception ex) {
			if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
		}
	}

	/**
	 * Used by resendConfirmationCode when the request call itself throws.
	 */
	private static void postResendError(final MutableLiveData liveData)
	{
		try {
			liveData.setValue(new LoginResult(StringIds.codeNotSent));
		}
		catch (Exception ex) {
			if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
		}
	}

	/**
	 * Used by signUp when the request call itself throws.
	 */
	private static void postSignUpError(final MutableLiveData liveData)
	{
		try {
			liveData.setValue(new LoginResult(StringIds.signUpFailed));
		}
		catch (Exception ex) {
			if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
		}
	}

	/**
	 * Receives every client state change. For the two token-invalid states it calls
	 * releaseSignInWait and then signOut2. Those cases fall through into the default break, which
	 * does nothing more. Every state, handled or not, is logged at debug level.
	 */
	private static void onUserStateChanged(final UserStateDetails userStateDetails)
	{
		final UserState userState = userStateDetails.getUserState();
		switch (userState) {
			case SIGNED_OUT_USER_POOLS_TOKENS_INVALID:
			case SIGNED_OUT_FEDERATED_TOKENS_INVALID:
				AWSMobileClient.getInstance().releaseSignInWait();
				signOut2();
			default:
				break;
		}
		if (Log.isLoggable("AUTH", android.util.Log.DEBUG)) Log.debug("AUTH", "User state changed to " + userState);
	}

	/**
	 * Starts a username/password sign-in. Like the other callbacks, the outcome reaches liveData
	 * only through the UI-thread handlers below.
	 */
	public static void signIn(final String username, final String password, final MutableLiveData<LoginResult> liveData)
	{
		try {
			getMobileClient().signIn(username, password, null, new Callback<SignInResult>()
			{
				@Override
				public void onResult(SignInResult signInResult)
				{
					ThreadUtils.runOnUiThread(() -> handleResult(signInResult, liveData, username));
				}

				@Override
				public void onError(Exception e)
				{
					ThreadUtils.runOnUiThread(() -> handleError(e, username, liveData));
				}

				private static void handleResult(SignInResult signInResult, MutableLiveData liveData, String username)
				{
					try {
						LoginResult res = null;
						switch (signInResult.getSignInState()) {
							// DONE carries the username back to the UI. NEW_PASSWORD_REQUIRED
							// expects a later confirmSignIn. Every other state is reported as
							// loginFailed.
							case DONE:
								res = new LoginResult(username);
								break;
							case NEW_PASSWORD_REQUIRED:
								res = new LoginResult(StringIds.newPasswordRequired);
								break;
							default:
								res = new LoginResult(StringIds.loginFailed);
						}
						if (res != null) {
							liveData.setValue(res);
						}
					}
					catch (Exception ex) {
						if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
					}
				}

				// UserNotConfirmedException and PasswordResetRequiredException are themselves
				// service exceptions, so they are tested before the generic AmazonServiceException
				// branch. Reordering would turn them into plain loginFailed. Client errors post
				// clientError, and an exception of none of these types posts nothing.
				private static void handleError(Exception e, String username, MutableLiveData liveData)
				{
					try {
						LoginResult err = null;
						if (e instanceof UserNotConfirmedException) {
							if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Login failed, account not confirmed yet: '" + username + "'", e);
							err = new LoginResult(StringIds.accountNotConfirmed);
						} else if (e instanceof PasswordResetRequiredException) {
							String msg = "Password reset required for username '" + username + "'";
							if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", msg, e);
							err = new LoginResult(StringIds.passwordResetRequired);
						} else if (e instanceof AmazonServiceException) {
							String msg = "Login failed for username '" + username + "'";
							if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", msg, e);
							err = new LoginResult(StringIds.loginFailed);
						} else if (e instanceof AmazonClientException) {
							if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Login failed with a client exception", e);
							err = new LoginResult(StringIds.clientError);
						}
						if (err != null) {
							liveData.setValue(err);
						}
					}
					catch (Exception ex) {
						if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
					}
				}
			});
		}
		catch (final Exception e) {
			// A synchronous failure is recorded with the username, and postSignInError posts
			// loginFailed on the UI thread.
			final String s = "Login API failed. User affected is '" + username + "'";
			CrashReporter.recordException(new Exception(s, e));
			ThreadUtils.runOnUiThread(() -> postSignInError(liveData));
		}
	}

	/**
	 * Signs out with invalidateTokens(true). Exceptions are recorded and swallowed, so callers,
	 * including the user-state listener, never see a sign-out failure.
	 */
	public static void signOut2()
	{
		try {
			final SignOutOptions signOutOptions = SignOutOptions.builder().invalidateTokens(true).build();
			AWSMobileClient.getInstance().signOut(signOutOptions);
		}
		catch (final Exception e) {
			CrashReporter.recordException(new Exception("Logout API failed.", e));
		}
	}

	public static void confirmPasswordReset(final String confirmationCode, final String newPassword, final MutableLiveData<LoginResult> liveData)
	{
		// Finishes the reset begun by requestPasswordReset, passing the new password first and
		// then the code received by the user. Every error posts passwordChangeFailed, and success
		// requires state DONE.
		getMobileClient().confirmForgotPassword(newPassword, confirmationCode, new Callback<ForgotPasswordResult>()
		{
			@Override
			public void onResult(ForgotPasswordResult result)
			{
				ThreadUtils.runOnUiThread(() -> handleResult(result, liveData));
			}

			@Override
			public void onError(Exception e)
			{
				ThreadUtils.runOnUiThread(() -> handleError(e, liveData));
			}

			private static void handleError(Exception e, MutableLiveData liveData)
			{
				try {
					if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Failed to reset the password.", e);
					liveData.setValue(new LoginResult(StringIds.passwordChangeFailed));
				}
				catch (Exception ex) {
					if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
				}
			}

			private static void handleResult(ForgotPasswordResult result, MutableLiveData liveData)
			{
				try {
					LoginResult res = null;
					if (result.getState() == ForgotPasswordState.DONE) {
						if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Password reset.");
						res = new LoginResult(LoginResult.ResultStatus.SUCCESS);
					} else {
						// A state other than DONE is recorded with CrashReporter together with the
						// destination from the result parameters, and is posted as
						// passwordChangeFailed.
						final String msg = "Failed to reset password for destination " + result.getParameters().getDestination();
						CrashReporter.recordException(new Exception(msg));
						res = new LoginResult(StringIds.passwordChangeFailed);
					}
					if (res != null) {
						liveData.setValue(res);
					}
				}
				catch (Exception ex) {
					if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
				}
			}
		});
	}

	/**
	 * Asks the service to send a new sign-up confirmation code for username, after logging a
	 * RESEND_CODE event.
	 */
	public static void resendConfirmationCode(final String username, final MutableLiveData<LoginResult> liveData)
	{
		try {
			final Bundle params = new Bundle();
			params.putString("method", "email");
			CrashReporter.logEvent("RESEND_CODE", params);
			getMobileClient().resendSignUp(username, new Callback<SignUpResult>()
			{
				@Override
				public void onResult(SignUpResult signUpResult)
				{
					// The SignUpResult is not examined, so any onResult counts as the code having
					// been sent.
					ThreadUtils.runOnUiThread(() -> handleResult(liveData));
				}

				@Override
				public void onError(Exception e)
				{
					ThreadUtils.runOnUiThread(() -> handleError(e, username, liveData));
				}

				private static void handleError(Exception e, String username, MutableLiveData liveData)
				{
					try {
						LoginResult err = null;
						// Both throttling exceptions are service exceptions, so they are tested
						// before AmazonServiceException. Throttling is recorded with CrashReporter
						// and posts tooManyRequests. Other service errors post codeNotSent, and
						// client errors post clientError.
						if (e instanceof TooManyRequestsException || e instanceof LimitExceededException) {
							String msg = "Too many requests to re-send confirmation code for username '" + username + "'";
							CrashReporter.recordException(new Exception(msg, e));
							err = new LoginResult(StringIds.tooManyRequests);
						} else if (e instanceof AmazonServiceException) {
							String msg = "Failed to send confirmation code for username '" + username + "'";
							if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", msg, e);
							err = new LoginResult(StringIds.codeNotSent);
						} else if (e instanceof AmazonClientException) {
							if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Confirmation failed with a client exception", e);
							err = new LoginResult(StringIds.clientError);
						}
						if (err != null) {
							liveData.setValue(err);
						}
					}
					catch (Exception ex) {
						if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
					}
				}

				private static void handleResult(MutableLiveData liveData)
				{
					try {
						if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Confirmation code sent again.");
						liveData.setValue(new LoginResult(LoginResult.ResultStatus.SUCCESS));
					}
					catch (Exception ex) {
						if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
					}
				}
			});
		}
		catch (final Exception e) {
			final String s = "ReSend API failed. User affected is '" + username + "'";
			CrashReporter.recordException(new Exception(s, e));
			ThreadUtils.runOnUiThread(() -> postResendError(liveData));
		}
	}

	public static void requestPasswordReset(final String username, final MutableLiveData<LoginResult> liveData)
	{
		// Starts a password reset for username. State CONFIRMATION_CODE posts the username back,
		// so the UI can carry it on to confirmPasswordReset, and any other state posts
		// codeNotSent.
		getMobileClient().forgotPassword(username, new Callback<ForgotPasswordResult>()
		{
			@Override
			public void onResult(ForgotPasswordResult result)
			{
				ThreadUtils.runOnUiThread(() -> handleResult(result, liveData, username));
			}

			@Override
			public void onError(Exception e)
			{
				ThreadUtils.runOnUiThread(() -> handleError(e, username, liveData));
			}

			// The last branch takes every remaining exception type, so here, unlike the sign-in
			// and sign-up handlers, every error posts a result. InvalidParameterException is read
			// as an unconfirmed account and posts cannotResetUnconfirmed.
			private static void handleError(Exception e, String username, MutableLiveData liveData)
			{
				try {
					LoginResult err = null;
					if (e instanceof InvalidParameterException) {
						String msg = "Cannot change password, user not confirmed yet '" + username + "'";
						if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", msg, e);
						err = new LoginResult(StringIds.cannotResetUnconfirmed);
					} else if (e instanceof LimitExceededException || e instanceof TooManyRequestsException) {
						String msg = "Password reset code already sent for username '" + username + "'";
						if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", msg, e);
						err = new LoginResult(StringIds.tooManyRequests);
					} else {
						String msg = "Failed to send password reset code for username '" + username + "'";
						if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", msg, e);
						err = new LoginResult(StringIds.codeNotSent);
					}
					if (err != null) {
						liveData.setValue(err);
					}
				}
				catch (Exception ex) {
					if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
				}
			}

			private static void handleResult(ForgotPasswordResult result, MutableLiveData liveData, String username)
			{
				try {
					LoginResult res = null;
					if (result.getState() == ForgotPasswordState.CONFIRMATION_CODE) {
						if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Password reset code sent.");
						res = new LoginResult(username);
					} else {
						String msg = "Failed to send password reset code for username '" + username + "'";
						if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", msg);
						res = new LoginResult(StringIds.codeNotSent);
					}
					if (res != null) {
						liveData.setValue(res);
					}
				}
				catch (Exception ex) {
					if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
				}
			}
		});
	}

	/**
	 * Registers username with password after logging a START_SIGN_UP event. A confirmed result
	 * posts the username, and an unconfirmed one leads on to confirmSignUp.
	 */
	public static void signUp(final String username, final String password, final MutableLiveData<LoginResult> liveData)
	{
		try {
			final Bundle params = new Bundle();
			params.putString("method", "email");
			CrashReporter.logEvent("START_SIGN_UP", params);

			final Map<String, String> attributes = new HashMap<>();
			// The username is also sent as the email attribute, so the account's email and its
			// username are the same string.
			attributes.put("email", username);

			AWSMobileClient.getInstance().signUp(username, password, attributes, null, new Callback<SignUpResult>()
			{
				@Override
				public void onResult(SignUpResult signUpResult)
				{
					ThreadUtils.runOnUiThread(() -> handleResult(signUpResult, username, liveData));
				}

				@Override
				public void onError(Exception e)
				{
					ThreadUtils.runOnUiThread(() -> handleError(e, username, liveData));
				}

				private static void handleResult(SignUpResult signUpResult, String username, MutableLiveData liveData)
				{
					try {
						LoginResult res = null;
						// An unconfirmed sign-up is returned as accountNotConfirmed, so the UI can
						// ask for the code that confirmSignUp checks.
						if (!signUpResult.getConfirmationState()) {
							if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "SignUp requires account confirmation for '" + username + "'");
							res = new LoginResult(StringIds.accountNotConfirmed);
						} else {
							if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "SignUp complete for '" + username + "'");
							res = new LoginResult(username);
						}
						if (res != null) {
							liveData.setValue(res);
						}
					}
					catch (Exception ex) {
						if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
					}
				}

				private static void handleError(Exception e, String username, MutableLiveData liveData)
				{
					try {
						LoginResult err = null;
						// UsernameExistsException and UserLambdaValidationException are checked
						// before the generic AmazonServiceException branch, which would otherwise
						// catch both and post signUpFailed.
						if (e instanceof UsernameExistsException) {
							if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "SignUp failed, username already exists: '" + username + "'", e);
							err = new LoginResult(StringIds.usernameExists);
						} else if (e instanceof UserLambdaValidationException) {
							if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Email domain check failed.", e);
							final String lambdaErrorMsg = e.getMessage();
							// The Pre-SignUp lambda puts its verdict in angle brackets inside the message
							String reason = null;
							if (lambdaErrorMsg != null) {
								// reason keeps both brackets. For the message "x <invalid>", st is
								// 2 and end is 10, so substring(2, 11) gives "<invalid>" and
								// invalidEmail is posted. With no bracket pair, reason stays null.
								// That case, and any other bracketed word, is treated as an outage
								// of the check: it is recorded and emailCheckUnavailable is
								// posted.
								int st = lambdaErrorMsg.indexOf("<");
								if (st > -1) {
									int end = lambdaErrorMsg.indexOf(">", st);
									if (end > -1) {
										reason = lambdaErrorMsg.substring(st, end + 1);
									}
								}
							}
							if ("<invalid>".equals(reason)) {
								if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Pre-SignUp lambda reported an invalid email: '" + username + "'");
								err = new LoginResult(StringIds.invalidEmail);
							} else {
								CrashReporter.recordException(new Exception("Pre-SignUp lambda outage.", e));
								err = new LoginResult(StringIds.emailCheckUnavailable);
							}
						} else if (e instanceof AmazonServiceException) {
							// Other service exceptions are recorded with CrashReporter, not just
							// logged, and post signUpFailed. Client errors post clientError, and
							// an exception of neither type posts nothing.
							String msg = "SignUp failed with a service exception for username '" + username + "'";
							CrashReporter.recordException(new Exception(msg, e));
							err = new LoginResult(StringIds.signUpFailed);
						} else if (e instanceof AmazonClientException) {
							if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Login failed with a client exception", e);
							err = new LoginResult(StringIds.clientError);
						}
						if (err != null) {
							liveData.setValue(err);
						}
					}
					catch (Exception ex) {
						if (Log.isLoggable("AUTH", android.util.Log.ERROR)) Log.error("AUTH", "Updating the UI from the Security Provider failed.", ex);
					}
				}
			});
		}
		catch (final Exception e) {
			final String s = "SignUp API failed. User affected is '" + username + "'";
			CrashReporter.recordException(new Exception(s, e));
			ThreadUtils.runOnUiThread(() -> postSignUpError(liveData));
		}
	}

	/**
	 * Routes every state change the client emits to onUserStateChanged.
	 */
	private static void registerUserStateListener()
	{
		AWSMobileClient.getInstance().addUserStateListener(userStateDetails -> onUserStateChanged(userStateDetails));
	}
}
