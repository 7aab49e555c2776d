package app.auth;

import app.errors.CloudServiceException;
import app.errors.NetworkException;
import app.errors.AuthenticationException;

import logging.AppLog;

import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.velvara.evoicereader.App;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds Speak API requests for the Azure endpoint and maps response status codes to the client's
 * checked exceptions.
 */
public class AzureSpeakClient extends SpeechSynthesisClient {

    public AzureSpeakClient(AWSMobileClient cognito) {
        super(cognito);
    }

    @Override
    protected ApiRequest buildSynthesisRequest(String language, String text, String voiceId)
            throws AuthenticationException, JSONException {
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("VoiceId", voiceId);
        bodyJson.put("Text", text);

        String bodyStr = bodyJson.toString();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // Length counts UTF-8 bytes, not chars: a Text of "é" adds two bytes but only one char.
        headers.put("Content-Length", "" + bodyStr.getBytes(StandardCharsets.UTF_8).length);
        headers.put("Authorization", getIdToken());

        // Synthesis is a POST to the same path that getVoices reads with GET.
        return new ApiRequest()
                .withHeaders(headers)
                .withHttpMethod(HttpMethodName.POST)
                .withPath("prod/speak/azure")
                .withBody(bodyStr);
    }

    /**
     * Get a new ApiRequest object for the GET call to the Azure speak endpoint.
     *
     * @return ApiRequest object configured for the GET call.
     * @throws AuthenticationException If IdToken is not available.
     */
    public ApiRequest getVoices() throws AuthenticationException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", getIdToken());

        return new ApiRequest()
                .withHeaders(headers)
                .withHttpMethod(HttpMethodName.GET)
                .withPath("prod/speak/azure");
    }

    /**
     * Blocking network call that gets the voice list from the Speak API; speech audio comes from
     * {@link SpeechSynthesisClient#synthesize(String, String, String)}.
     *
     * @return audio The InputStream of the response content
     * @throws AuthenticationException if the IdToken is not available or the user is not authorized.
     * @throws CloudServiceException   If the API call failed.
     * @throws NetworkException If there is a network connectivity issue with the client.
     */
    public InputStream synthesize() throws AuthenticationException, CloudServiceException, NetworkException {
        try {
            ApiRequest getVoicesRequest = getVoices();
            // Sends the request built by getVoices, a GET with no body.
            ApiResponse response = speakClient.execute(getVoicesRequest);

            Objects.requireNonNull(response, "Got a null response from Speak API.");
            int statusCode = response.getStatusCode();
            InputStream audio = response.getContent();

            Objects.requireNonNull(audio, "Got a null input stream from the Speak API response.");

            // On success the stream is returned open, and the caller must close it.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                return audio;
            }

            // Reads at most 4096 bytes and closes the stream, so it has to come after the 200
            // check.
            String message = readErrorMessage(audio);

            if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new CloudServiceException(message);
            } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 signs the user out before the error reaches the caller.
                AuthService.signOut2();
                throw new AuthenticationException(message);
            } else {
                // Unknown codes count as backend errors only while online; offline they become
                // NetworkException.
                if (App.isOnline()) {
                    throw new CloudServiceException("Unknown error, code " + statusCode);
                } else {
                    throw new NetworkException();
                }
            }
        } catch (AuthenticationException | CloudServiceException armae) {
            throw armae;
        } catch (ApiClientException ace) {
            throw new NetworkException(ace);
        } catch (Exception e) {
            // Any other failure while signed out becomes AuthenticationException and is not logged.
            if (!mobileClient.isSignedIn()) {
                throw new AuthenticationException(e);
            } else if (AppLog.isLoggable(tag, android.util.Log.ERROR)) {
                AppLog.error(tag, "Synthesis failed with a client exception.", e);
            }
            if (App.isOnline()) {
                throw new CloudServiceException(e);
            } else {
                throw new NetworkException(e);
            }
        }
    }

}
