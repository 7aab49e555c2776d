/*
 * Sends authenticated calls to the purchase endpoint "prod/purchase/playstore" through a client
 * built by ApiClientFactory: a POST that acknowledges a purchase and a GET that queries usage.
 * Each call builds its request with getIdToken as the Authorization header, executes it, and reads
 * the body with readErrorMessage, so at most 4096 bytes are kept. On status 200 that body is
 * parsed as JSON. Other statuses are mapped to the app's exception types, and some 4xx codes sign
 * the user out first. Failures that no status maps become CloudServiceException when
 * App.isOnline() is true, else NetworkException.
 */
package app.auth;

import app.errors.CloudServiceException;
import app.errors.ServerErrorException;
import app.errors.NetworkException;
import app.errors.AuthenticationException;
import app.errors.ServiceUnavailableException;

import logging.AppLog;

import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.velvara.evoicereader.App;
import com.velvara.evoicereader.backend.PurchaseApiGeneratedClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class PurchaseApiClient extends ApiBaseClient {

    private final PurchaseApiGeneratedClient apiClient;
    public PurchaseApiClient(AWSMobileClient cognito) {
        super(cognito);
        tag = "PURCHASE_API_PROD";
        // Built once per instance and shared by both calls.
        apiClient = new ApiClientFactory().build(PurchaseApiGeneratedClient.class);
        // Level 3 is android.util.Log.DEBUG, just as 6 below is Log.ERROR.
        if (AppLog.isLoggable(tag, 3)) {
            AppLog.debug(tag, "Client initialized.");
        }
    }

    /**
     * Build a QueryUsage ApiRequest object.
     *
     * @return ApiRequest object for the REST API.
     * @throws AuthenticationException If IdToken is not available.
     */
    private ApiRequest buildUsageRequest() throws AuthenticationException {
        // Content-Length is 0 because this GET sends no body; if getIdToken fails, it signs out
        // and throws before any request exists.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Content-Length", "0");
        headers.put("Authorization", getIdToken());

    return new ApiRequest()
            .withHeaders(headers)
            .withHttpMethod(HttpMethodName.GET)
            .withPath("prod/purchase/playstore");
    }

    /**
     * A null body throws NullPointerException at getBytes, which acknowledgePurchase turns into
     * CloudServiceException or NetworkException, or AuthenticationException if signed out.
     */
    private ApiRequest buildPurchaseRequest(String body) throws AuthenticationException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        // Counts UTF-8 bytes, not chars: a body holding the single char "é" gives a header of "2".
        headers.put("Content-Length", "" + body.getBytes(StandardCharsets.UTF_8).length);
        headers.put("Authorization", getIdToken());

        return new ApiRequest()
                .withHeaders(headers)
                .withHttpMethod(HttpMethodName.POST)
                .withBody(body)
                .withPath("prod/purchase/playstore");
    }

    /**
     * Blocking call to acknowledge a purchase.
     *
     * @param purchaseData Request body sent to the Purchase API.
     * @return JSONObject Response
     * @throws AuthenticationException if the IdToken is not available or the user is not authorized.
     * @throws NetworkException If there is a network connectivity issue with the client.
     */
    public JSONObject acknowledgePurchase(String purchaseData)
            throws AuthenticationException, CloudServiceException, NetworkException, ServiceUnavailableException,
            ServerErrorException {

        try {
            ApiRequest request = buildPurchaseRequest(purchaseData);
            ApiResponse response = apiClient.execute(request);

            Objects.requireNonNull(response, "Got a null response from Purchase API.");
            int statusCode = response.getStatusCode();
            InputStream content = response.getContent();

            Objects.requireNonNull(content, "Got a null input stream from the Purchase API response.");

            // The stream is read and closed before the status is checked, so success and error
            // paths share one text; a 200 body over 4096 bytes is cut before parsing.
            String messageStr = readErrorMessage(content);
            if (statusCode == 200) {
                // A body that is not valid JSON throws JSONException, which the generic catch
                // wraps as CloudServiceException or NetworkException.
                return new JSONObject(messageStr);
            } else if (statusCode == 400) {
                // Rethrown unchanged by the first catch, so callers get this unchecked exception
                // for 400 rather than a wrapped one.
                throw new ApiClientException(messageStr);
            } else if (statusCode == 401 || statusCode == 403) {
                // The user is signed out before the caller sees the exception, on both 401 and
                // 403.
                AuthService.signOut2();
                throw new AuthenticationException(messageStr);
            } else if (statusCode == 503) {
                throw new CloudServiceException(messageStr);
            } else if (statusCode == 520) {
                throw new ServerErrorException(messageStr);
            } else if (statusCode == 521) {
                throw new ServiceUnavailableException(messageStr);
            }
            // Every status not listed above ends here, such as 500 or 404.
            throw new CloudServiceException("Unexpected error code: " + statusCode);
        } catch (ServiceUnavailableException | ServerErrorException | AuthenticationException | CloudServiceException
                | ApiClientException e) {
            // Rethrowing these as they are keeps the generic catch below from wrapping them a
            // second time.
            throw e;
        } catch (Exception e) {
            // Any other failure while signed out becomes AuthenticationException and is not
            // logged.
            if (!mobileClient.isSignedIn()) {
                throw new AuthenticationException(e);
            } else if (AppLog.isLoggable(tag, 6)) {
                AppLog.error(tag, "AcknowledgePurchase failed with a client exception.", e);
            }
            // Connectivity at catch time decides between the service and network exception types.
            if (App.isOnline()) {
                throw new CloudServiceException(e);
            } else {
                throw new NetworkException(e);
            }
        }

    }

    /**
     * Blocking call to query usage info.
     *
     * @return JSONObject Response
     * @throws AuthenticationException if the IdToken is not available or the user is not authorized.
     * @throws NetworkException If there is a network connectivity issue with the client.
     */
    public JSONObject queryUsage() throws AuthenticationException, CloudServiceException, NetworkException {

        try {
            ApiRequest request = buildUsageRequest();
            ApiResponse response = apiClient.execute(request);

            Objects.requireNonNull(response, "Got a null response from Usage API.");
            int statusCode = response.getStatusCode();
            InputStream content = response.getContent();

            Objects.requireNonNull(content, "Got a null input stream from the Usage API response.");

            // Same as acknowledgePurchase: read and closed first, capped at 4096 bytes.
            String messageStr = readErrorMessage(content);
            if (statusCode == 200) {
                return new JSONObject(messageStr);
            } else if (statusCode == 401) {
                AuthService.signOut2();
                throw new AuthenticationException(messageStr);
            }
            // Any other code, 403 included, becomes CloudServiceException or NetworkException below,
            // depending on connectivity.
            throw new Exception("API error " + statusCode);
        } catch (AuthenticationException nae) {
            // Logged and rethrown unchanged, including one raised by getIdToken while building the
            // request.
            if (AppLog.isLoggable(tag, 6)) {
                AppLog.error(tag, "QueryUsage failed.", nae);
            }
            throw nae;
        } catch (Exception e) {
            // Also catches the plain Exception thrown above for non-200 codes, so every such
            // status is logged and wrapped with it as the cause.
            if (AppLog.isLoggable(tag, 6)) {
                AppLog.error(tag, "QueryUsage failed.", e);
            }
            if (App.isOnline()) {
                throw new CloudServiceException(e);
            } else {
                throw new NetworkException(e);
            }
        }
    }

}
