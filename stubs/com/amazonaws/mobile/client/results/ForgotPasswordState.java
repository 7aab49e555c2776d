package com.amazonaws.mobile.client.results;

/** Stand-in for the AWS Android SDK's ForgotPasswordState. */
public enum ForgotPasswordState {
    CONFIRMATION_CODE,
    DONE
}
