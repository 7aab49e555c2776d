package app.auth;

import app.errors.AuthenticationException;

import logging.AppLog;

import com.amazonaws.mobile.client.AWSMobileClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shared token and error-body helpers; subclasses replace tag with their own log tag.
 */
class ApiBaseClient {
    final AWSMobileClient mobileClient;
    String tag = "API_CLIENT";

    ApiBaseClient(AWSMobileClient cognito) {
        this.mobileClient = cognito;
    }

    /**
     * Returns the IdToken string from the AWSMobileClient tokens.
     *
     * @return The IdToken string.
     * @throws AuthenticationException If the tokens are not available.
     */
    String getIdToken() throws AuthenticationException {
        try {
            return mobileClient.getTokens().getIdToken().getTokenString();
        } catch (Exception e) {
            // Any failure getting the token, including a missing one, signs the user out.
            AuthService.signOut2();
            throw new AuthenticationException(e);
        }
    }

    /**
     * Reads the message as a string from the provided InputStream and closes the stream.
     * Suppresses any exceptions.
     *
     * @param messageStream InputStream object to read from.
     * @return The string read if successful otherwise a default empty string.
     */
    String readErrorMessage(InputStream messageStream) {
        String message = "";
        try {
            // Reads up to 4096 bytes: bodies over 4096 bytes are cut, and a multi-byte char split at the
            // cut decodes as a replacement char.
            byte[] messageData = new byte[4096];
            int len = 0;
            int n;
            while (len < messageData.length
                    && (n = messageStream.read(messageData, len, messageData.length - len)) > 0) {
                len += n;
            }
            // An empty stream leaves len at 0, which leaves the empty default.
            if (len > 0) {
                message = new String(messageData, 0, len, StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            if (AppLog.isLoggable(tag, android.util.Log.ERROR)) {
                AppLog.error(tag, "Failed to read the error message from the response body.", t);
            }
        } finally {
            try {
                if (messageStream != null) {
                    messageStream.close();
                }
            } catch (Exception ignored) {
            }
        }
        return message;
    }
}
