package com.amazonaws.mobile.client;

/** Stand-in for the AWS Android SDK's AWSMobileClient callback: one result or one error. */
public interface Callback<R> {
    void onResult(R result);

    void onError(Exception e);
}
