package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the AWS Android SDK's API Gateway ApiClientFactory. build() makes the generated
 * client interface, whose execute(ApiRequest) sends the request over HTTP. The host named in
 * the interface's @Service endpoint is not called: the system property
 * {@value #ENDPOINT_PROPERTY} gives the base URL of the replacement on this machine, and the
 * request goes to base + endpoint host + endpoint path + request path
 * (https://sfx-api.example/ + "rain" gives http://127.0.0.1:PORT/sfx-api.example/rain). Without
 * the property, or when the connection fails, execute throws AmazonClientException (never
 * ApiClientException, which the app reads as an HTTP 400).
 */
public class ApiClientFactory {
    public static final String ENDPOINT_PROPERTY = "evoicereader.backend.url";

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> apiClass) {
        Service service = apiClass.getAnnotation(Service.class);
        URI endpoint = URI.create(service.endpoint());
        return (T) Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[]{apiClass},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    return execute(endpoint, (ApiRequest) args[0]);
                });
    }

    private static ApiResponse execute(URI endpoint, ApiRequest request) {
        String base = System.getProperty(ENDPOINT_PROPERTY);
        if (base == null) {
            throw new AmazonClientException("No backend endpoint: set " + ENDPOINT_PROPERTY);
        }
        String prefix = endpoint.getPath() == null ? "/" : endpoint.getPath();
        if (!prefix.endsWith("/")) {
            prefix += "/";
        }
        String url = base.replaceAll("/+$", "") + "/" + endpoint.getHost() + prefix + request.getPath();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(request.getHttpMethod().name());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                if (!"Content-Length".equalsIgnoreCase(header.getKey())) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.getBody() != null) {
                byte[] body = request.getBody().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream content = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new ApiResponse(status, content != null ? content : new ByteArrayInputStream(new byte[0]));
        } catch (Exception e) {
            throw new AmazonClientException("Request to " + url + " failed", e);
        }
    }
}
