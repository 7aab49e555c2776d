package com.amazonaws.mobileconnectors.apigateway;

import java.io.InputStream;

/** Stand-in for the AWS Android SDK's API Gateway ApiResponse: the status and the body stream. */
public class ApiResponse {
    private final int statusCode;
    private final InputStream content;

    ApiResponse(int statusCode, InputStream content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The body, or the error body for a status of 400 and above. */
    public InputStream getContent() {
        return content;
    }
}
