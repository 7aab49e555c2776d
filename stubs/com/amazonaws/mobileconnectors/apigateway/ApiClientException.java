package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.AmazonServiceException;

/** Stand-in for the AWS Android SDK's ApiClientException: an API answered with a client error. */
public class ApiClientException extends AmazonServiceException {
    public ApiClientException(String message) {
        super(message);
    }
}
