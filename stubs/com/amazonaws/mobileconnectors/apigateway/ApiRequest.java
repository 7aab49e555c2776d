package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.http.HttpMethodName;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the AWS Android SDK's API Gateway ApiRequest: method, path, headers, body. */
public class ApiRequest {
    private final Map<String, String> headers = new HashMap<>();
    private HttpMethodName httpMethod = HttpMethodName.GET;
    private String path = "";
    private String body;

    public ApiRequest withHeaders(Map<String, String> headers) {
        this.headers.putAll(headers);
        return this;
    }

    public ApiRequest withHttpMethod(HttpMethodName httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public ApiRequest withPath(String path) {
        this.path = path;
        return this;
    }

    public ApiRequest withBody(String body) {
        this.body = body;
        return this;
    }

    /**
     * These getters are package-private in this stub, while the SDK's ApiRequest makes them
     * public.
     */
    Map<String, String> getHeaders() {
        return headers;
    }

    HttpMethodName getHttpMethod() {
        return httpMethod;
    }

    String getPath() {
        return path;
    }

    String getBody() {
        return body;
    }
}
