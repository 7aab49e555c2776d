/*
 * Sends text to a speech endpoint and hands back the resulting audio stream. buildSynthesisRequest
 * assembles a JSON POST with the text, voice, engine and a fixed Ogg Vorbis output format.
 * synthesize executes it through the generated client and returns the body stream on 200; other
 * statuses map to the app's exceptions, and a 401 also signs the user out. Exceptions not already
 * of a declared type go through a fallback that checks sign-in state and connectivity.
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
import com.amazonaws.services.polly.model.OutputFormat;
import com.velvara.evoicereader.App;
import com.velvara.evoicereader.backend.SpeakApiGeneratedClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechSynthesisClient extends ApiBaseClient {
    /**
     * Sent as the OutputFormat field of every request; the Accept header below asks for the
     * matching audio/vorbis type.
     */
    private static final OutputFormat OUTPUT_FORMAT = OutputFormat.Ogg_vorbis;
    /**
     * Protected, like buildSynthesisRequest, so subclasses can send through the same client.
     */
    protected final SpeakApiGeneratedClient speakClient;

    public SpeechSynthesisClient(AWSMobileClient client) {
        super(client);
        tag = "";
        speakClient = new ApiClientFactory().build(SpeakApiGeneratedClient.class);
        if (Log.isLoggable(tag, android.util.Log.DEBUG))
            Log.debug(tag, "Client initialized.");
    }

    protected ApiRequest buildSynthesisRequest(String provider, String text, String voice) throws AuthenticationException, JSONException {
        // Setup request body
        JSONObject requestBody = new JSONObject();
        requestBody.put("TextType", "");
        // SampleRate is sent as the string "16000", not as a number.
        requestBody.put("SampleRate", "16000");
        requestBody.put("OutputFormat", OUTPUT_FORMAT);
        requestBody.put("VoiceId", voice);
        requestBody.put("Text", text);
        // The caller's provider argument fills the Engine field.
        requestBody.put("Engine", provider);
        String body = requestBody.toString();

        // Setup request headers
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "audio/vorbis");
        headers.put("Content-Type", "application/json");
        // Byte length of the UTF-8 body, which differs from body.length() for non-ASCII text.
        headers.put("Content-Length", "" + body.getBytes(StandardCharsets.UTF_8).length);
        headers.put("Authorization", getIdToken());

        // Setup request path
        String path = "prod/speak/polly";

        // Prepare the request
        return new ApiRequest()
                .withHeaders(headers)
                .withHttpMethod(HttpMethodName.POST)
                .withPath(path)
                .withBody(body);
    }

    /**
     * Synthesizes the given text through the Speak API.
     */
    public InputStream synthesize(String handler, String text, String voiceId) throws AuthenticationException, CloudServiceException, NetworkException, AccessDeniedException {
        try {
            ApiRequest request = buildSynthesisRequest(handler, text, voiceId);

            // Make the request
            ApiResponse apiResponse = speakClient.execute(request);
            Objects.requireNonNull(apiResponse, "Got a null response from Speak API.");

            // Get the response code from Speak API
            int responseCode = apiResponse.getStatusCode();

            // Parse the response message
            InputStream is = apiResponse.getContent();
            Objects.requireNonNull(is, "Got a null input stream from the Speak API response.");

            // On success the stream is the audio; return it unread.
            if (responseCode == HTTP_OK) {
                // The stream is returned unread and unclosed; the caller owns it and has to read
                // and close it.
                return is;
            }

            // Only failed responses are read as text, and the result becomes the exception
            // message.
            String responseMessage = readErrorMessage(is);

            // Parse the response message
            switch (responseCode) {
                case HTTP_BAD_REQUEST: // bad request
                    throw new CloudServiceException(responseMessage);
                case HTTP_UNAUTHORIZED:
                    AuthService.signOut2();
                    throw new AuthenticationException(responseMessage);
                case HTTP_FORBIDDEN:
                    // A 403 becomes AccessDeniedException without signing out, unlike a 401.
                    throw new AccessDeniedException(responseMessage);
                default:
                    // Any other status, e.g. 500, yields CloudServiceException when online and
                    // NetworkException when offline.
                    if (App.isOnline())
                        throw new CloudServiceException("Unknown error, code " + responseCode);
                    else
                        throw new NetworkException();
            }
        } catch (AuthenticationException | AccessDeniedException | CloudServiceException e) {
            throw e;
        } catch (ApiClientException e) {
            // An ApiClientException from the client is reported as NetworkException.
            throw new NetworkException(e);
        } catch (Exception e) {
            // A JSONException from building the request, a null response or any other unexpected
            // error ends here. A signed-out client turns it into AuthenticationException;
            // otherwise it is logged and wrapped according to connectivity.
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
