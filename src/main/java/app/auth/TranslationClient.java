/*
 * Translates text between two language codes through the same generated client type used for
 * speech. buildTranslateRequest packs the text and both codes into a JSON POST. translate executes
 * it, reads the whole body as text and returns it on 200; other statuses map to the app's
 * exceptions, and a 401 also signs the user out. Failures of any other kind pass through a
 * fallback that checks sign-in state and connectivity to choose the thrown type.
 */
package app.auth;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import app.errors.AccessDeniedException;
import app.errors.AuthenticationException;
import app.errors.NetworkException;
import app.errors.CloudServiceException;

import logging.Log;

import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.velvara.evoicereader.App;
import com.velvara.evoicereader.backend.SpeakApiGeneratedClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslationClient extends ApiBaseClient {
    /**
     * Built once in the constructor and reused for every translate call.
     */
    private final SpeakApiGeneratedClient speakClient;

    public TranslationClient(AWSMobileClient client) {
        super(client);
        tag = "";
        speakClient = new ApiClientFactory().build(SpeakApiGeneratedClient.class);

        if (Log.isLoggable(tag, android.util.Log.DEBUG))
            Log.debug(tag, "Client initialized.");
    }

    /**
     * Private, so only translate uses it; getIdToken runs here, so token failures happen before
     * any network call.
     */
    private ApiRequest buildTranslateRequest(String text, String sourceLangCode, String targetLangCode) throws AuthenticationException, JSONException {
        // Setup request body
        JSONObject requestBody = new JSONObject();
        requestBody.put("Text", text);
        requestBody.put("SourceLanguageCode", sourceLangCode);
        requestBody.put("TargetLanguageCode", targetLangCode);
        String body = requestBody.toString();

        // Setup request headers
        Map<String, String> headers = new HashMap<>();
        // The response is expected as plain text, which translate returns as is.
        headers.put("Accept", "text/plain");
        headers.put("Content-Type", "application/json");
        // Counts UTF-8 bytes, which differs from body.length() for non-ASCII text.
        headers.put("Content-Length", "" + body.getBytes(StandardCharsets.UTF_8).length);
        headers.put("Authorization", getIdToken());

        // Setup request path
        String path = "prod/translate/amazon";

        // Prepare the request
        return new ApiRequest()
                .withHeaders(headers)
                .withHttpMethod(HttpMethodName.POST)
                .withPath(path)
                .withBody(body);
    }

    public String translate(String text, String sourceLangCode, String targetLangCode) throws AuthenticationException, CloudServiceException, NetworkException, AccessDeniedException {
        try {
            ApiRequest request = buildTranslateRequest(text, sourceLangCode, targetLangCode);

            // Make the request
            ApiResponse apiResponse = speakClient.execute(request);
            Objects.requireNonNull(apiResponse, "Got a null response from Speak API.");

            // Get the response code from Speak API
            int responseCode = apiResponse.getStatusCode();

            // Parse the response message
            InputStream is = apiResponse.getContent();
            Objects.requireNonNull(is, "Got a null input stream from the Speak API response.");
            // Read for every status, so on success the same string is the translation and on
            // failure it is the exception message.
            String responseMessage = readErrorMessage(is);

            // Parse the response message
            switch (responseCode) {
                case HTTP_OK: // success
                    // Returned without parsing, even though the request was sent as JSON.
                    return responseMessage;
                case HTTP_BAD_REQUEST: // bad request
                    throw new CloudServiceException(responseMessage);
                case HTTP_UNAUTHORIZED:
                    AuthService.signOut2();
                    throw new AuthenticationException(responseMessage);
                case HTTP_FORBIDDEN:
                    // A 403 maps to AccessDeniedException and leaves the session intact.
                    throw new AccessDeniedException(responseMessage);
                default:
                    // Other codes, e.g. 502, give CloudServiceException when online and
                    // NetworkException when offline.
                    if (App.isOnline())
                        throw new CloudServiceException("Unknown error, code " + responseCode);
                    else
                        throw new NetworkException();
            }
        } catch (AuthenticationException | AccessDeniedException | CloudServiceException e) {
            throw e;
        } catch (ApiClientException e) {
            // An ApiClientException from execute becomes NetworkException instead of reaching the
            // general fallback.
            throw new NetworkException(e);
        } catch (Exception e) {
            // Everything else, such as a JSONException while building or a null response, becomes
            // AuthenticationException when signed out; otherwise it is logged and wrapped
            // according to App.isOnline().
            if (!mobileClient.isSignedIn())
                throw new AuthenticationException(e);
            else if (Log.isLoggable(tag, android.util.Log.ERROR))
                Log.error(tag, "Synthesis failed with a client exception.", e);

            if (App.isOnline()) {
                throw new CloudServiceException(e);
            } else {
                throw new NetworkException(e);
            }
        }
    }
}
