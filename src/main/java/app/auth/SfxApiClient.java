/*
 * Calls a backend API through a client built by ApiClientFactory, with one request per public
 * method. Each method attaches getIdToken() as the Authorization header, executes the request and
 * maps the HTTP status to the app's exception types; a 401 also signs the user out through
 * AuthService. Failures that are not already one of the listed exception types fall to a shared
 * fallback. That fallback checks sign-in state and App.isOnline() to choose between
 * AuthenticationException, CloudServiceException and NetworkException.
 */
package app.auth;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import app.errors.AuthenticationException;
import app.errors.ForbiddenException;
import app.errors.NetworkException;
import app.errors.ServerErrorException;
import app.errors.CloudServiceException;
import app.errors.ServiceUnavailableException;

import logging.Log;

import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.google.gson.Gson;
import com.velvara.evoicereader.App;
import com.velvara.evoicereader.backend.SfxApiGeneratedClient;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * tag, mobileClient, getIdToken and readErrorMessage come from the base class; the constructor
 * sets tag before logging with it.
 */
public class SfxApiClient extends ApiBaseClient {
    private final SfxApiGeneratedClient apiClient;

    public SfxApiClient(AWSMobileClient client) {
        super(client);
        tag = "";
        // Built once here and shared by every request this instance sends.
        apiClient = new ApiClientFactory().build(SfxApiGeneratedClient.class);
        if (Log.isLoggable(tag, android.util.Log.DEBUG))
            Log.debug(tag, "Client initialized.");
    }

    public String getDownloadUrl(String userId) throws AuthenticationException, CloudServiceException, NetworkException, ForbiddenException {
        try {
            // Setup request headers
            Map<String, String> headers = new HashMap<>();
            // If getIdToken throws AuthenticationException, the first catch below rethrows it
            // unchanged.
            headers.put("Authorization", getIdToken());

            // Setup request path
            String path = "" + userId;

            // Prepare the request
            ApiRequest request = new ApiRequest()
                    .withHeaders(headers)
                    .withHttpMethod(HttpMethodName.GET)
                    .withPath(path);

            // Make the request
            ApiResponse apiResponse = apiClient.execute(request);
            // A null response raises NullPointerException, which reaches the general catch and is
            // converted there like any other unexpected error.
            Objects.requireNonNull(apiResponse, "Got a null response from Sfx API.");

            // Get the response code from Sfx API
            int responseCode = apiResponse.getStatusCode();

            // Parse the response message
            InputStream is = apiResponse.getContent();
            Objects.requireNonNull(is, "Got a null input stream from the Sfx API response.");
            // The body is read into a string before the status is checked, so on success it is
            // parsed as JSON and on failure it becomes the exception message.
            String responseMessage = readErrorMessage(is);

            // Parse the response message
            switch (responseCode) {
                case HTTP_OK:
                    // A body that is not a JSON object, or one without downloadUrl, throws
                    // JSONException, which the general catch wraps as CloudServiceException when
                    // online.
                    JSONObject result = new JSONObject(responseMessage);
                    return result.getString("downloadUrl");
                case HTTP_BAD_REQUEST: // bad request
                    // ApiClientException is unchecked and listed in the first catch, so a 400
                    // reaches the caller as ApiClientException rather than one of the declared
                    // types.
                    throw new ApiClientException(responseMessage);
                case HTTP_UNAUTHORIZED:
                    // The session is ended before throwing, so the caller sees
                    // AuthenticationException with the user already signed out.
                    AuthService.signOut2();
                    throw new AuthenticationException(responseMessage);
                case HTTP_FORBIDDEN:
                    throw new ForbiddenException(responseMessage);
                default:
                    // For any other status, connectivity decides: e.g. a 500 while online becomes
                    // CloudServiceException("Unknown error, code 500"), and while offline it
                    // becomes NetworkException.
                    if (App.isOnline())
                        throw new CloudServiceException("Unknown error, code " + responseCode);
                    else
                        throw new NetworkException();
            }
        } catch (AuthenticationException | ForbiddenException | ApiClientException | CloudServiceException e) {
            // Already-typed errors, including an ApiClientException thrown by execute, propagate
            // unchanged instead of going through the fallback below.
            throw e;
        } catch (Exception e) {
            // Fallback for everything else, such as NullPointerException, JSONException or I/O
            // errors: a signed-out client turns it into AuthenticationException; otherwise it is
            // logged and wrapped according to App.isOnline().
            if (!mobileClient.isSignedIn())
                throw new AuthenticationException(e);
            else if (Log.isLoggable(tag, android.util.Log.ERROR))
                Log.error(tag, "AcknowledgePurchase failed with a client exception.", e);

            if (App.isOnline()) {
                throw new CloudServiceException(e);
            } else {
                throw new NetworkException(e);
            }
        }
    }

    /**
     * Same flow as getDownloadUrl on the empty path, but a 400 becomes CloudServiceException and
     * an ApiClientException becomes NetworkException, so only declared types escape.
     */
    public List<SoundPack> getSoundPacks() throws AuthenticationException, CloudServiceException, NetworkException, ForbiddenException {
        try {
            // Setup request headers
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", getIdToken());

            // Setup request path
            String path = "";

            // Prepare the request
            ApiRequest request = new ApiRequest()
                    .withHeaders(headers)
                    .withHttpMethod(HttpMethodName.GET)
                    .withPath(path);

            // Make the request
            ApiResponse apiResponse = apiClient.execute(request);
            Objects.requireNonNull(apiResponse, "Got a null response from Sfx API.");

            // Get the response code from Sfx API
            int responseCode = apiResponse.getStatusCode();

            // Parse the response message
            InputStream is = apiResponse.getContent();
            Objects.requireNonNull(is, "Got a null input stream from the Sfx API response.");
            // On 200 the raw stream goes straight to the parser; the error text is read only for
            // other codes, because reading it first would consume the body the parser needs.
            switch (responseCode) {
                case HTTP_OK:
                    return parseSoundPacks(is);
            }

            String responseMessage = readErrorMessage(is);
            // Parse the response message
            switch (responseCode) {
                case HTTP_BAD_REQUEST: // bad request
                    throw new CloudServiceException(responseMessage);
                case HTTP_UNAUTHORIZED:
                    AuthService.signOut2();
                    throw new AuthenticationException(responseMessage);
                case HTTP_FORBIDDEN:
                    throw new ForbiddenException(responseMessage);
                default:
                    if (App.isOnline())
                        throw new CloudServiceException("Unknown error, code " + responseCode);
                    else
                        throw new NetworkException();
            }
        } catch (AuthenticationException | ForbiddenException | CloudServiceException e) {
            throw e;
        } catch (ApiClientException e) {
            // Unlike getDownloadUrl, an ApiClientException is reported to the caller as
            // NetworkException.
            throw new NetworkException(e);
        } catch (Exception e) {
            if (!mobileClient.isSignedIn())
                throw new AuthenticationException(e);
            else if (Log.isLoggable(tag, android.util.Log.ERROR))
                Log.error(tag, "Failed to get the list of sound packs from server.", e);

            if (App.isOnline()) {
                throw new CloudServiceException(e);
            } else {
                throw new NetworkException(e);
            }
        }
    }

    /**
     * Deserializes a JSON array into SoundPack objects; closing the reader also closes the
     * response stream. Gson skips the transient displayName and language fields, so they stay
     * unset until the caller fills them.
     */
    private List<SoundPack> parseSoundPacks(InputStream is) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(is)) {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // SoundPack instances instead of generic maps.
            Type listType = new TypeToken<ArrayList<SoundPack>>() {
            }.getType();
            return new Gson().fromJson(reader, listType);
        }
    }

    /**
     * Acknowledges a purchase.
     *
     * @param requestBody JSON request body.
     */
    public void acknowledgePurchase(String requestBody) throws AuthenticationException, CloudServiceException, NetworkException, ServiceUnavailableException, ServerErrorException {
        try {
            // Setup request headers
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", getIdToken());
            // Content-Length is the UTF-8 byte count, not the char count: a body of "é" is 1 char
            // but 2 bytes. A null requestBody throws NullPointerException here, which the general
            // catch handles.
            headers.put("Content-Length", "" + requestBody.getBytes(StandardCharsets.UTF_8).length);

            // Setup request path
            String path = "";

            // Prepare the request
            ApiRequest request = new ApiRequest()
                    .withHeaders(headers)
                    .withHttpMethod(HttpMethodName.POST)
                    .withBody(requestBody)
                    .withPath(path);

            // Make the request
            ApiResponse apiResponse = apiClient.execute(request);
            Objects.requireNonNull(apiResponse, "Got a null response from Sfx API.");

            // Get the response code from Sfx API
            int responseCode = apiResponse.getStatusCode();

            // Parse the response message
            InputStream is = apiResponse.getContent();
            Objects.requireNonNull(is, "Got a null input stream from the Sfx API response.");
            // The whole body is read as text whatever the status, so it serves both the JSON check
            // and the error messages.
            String responseMessage = readErrorMessage(is);
            // Parse the response message
            switch (responseCode) {
                case HTTP_OK: // success; the body must be valid JSON
                    // The parsed object is discarded and only the parse matters: a 200 body that
                    // is not a JSON object throws JSONException, which the general catch converts.
                    new JSONObject(responseMessage);
                    break;
                case 400: // bad request
                    throw new ApiClientException(responseMessage);
                case HTTP_UNAUTHORIZED:
                // Here 403 is treated like 401: both sign out and throw AuthenticationException.
                case HTTP_FORBIDDEN:
                    AuthService.signOut2();
                    throw new AuthenticationException(responseMessage);
                // Codes 503, 520 and 521 map to three distinct exception types. Any other code,
                // e.g. 500, throws CloudServiceException without the connectivity check the other
                // methods use.
                case 503:
                    throw new CloudServiceException(responseMessage);
                case 520:
                    throw new ServerErrorException(responseMessage);
                case 521:
                    throw new ServiceUnavailableException(responseMessage);
                default:
                    throw new CloudServiceException("Unexpected error code: " + responseCode);
            }
        } catch (ServiceUnavailableException | ServerErrorException | AuthenticationException | CloudServiceException | ApiClientException e) {
            // ApiClientException, whether from a 400 or from execute, reaches the caller
            // unchanged.
            throw e;
        } catch (Exception e) {
            if (!mobileClient.isSignedIn())
                throw new AuthenticationException(e);
            else if (Log.isLoggable(tag, android.util.Log.ERROR))
                Log.error(tag, "AcknowledgePurchase failed with a client exception.", e);

            if (App.isOnline()) {
                throw new CloudServiceException(e);
            } else {
                throw new NetworkException(e);
            }
        }
    }
}
