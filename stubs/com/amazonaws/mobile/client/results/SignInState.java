package com.amazonaws.mobile.client.results;

/** Stand-in for the AWS Android SDK's sign-in states that this stand-in reaches. */
public enum SignInState {
    DONE,
    NEW_PASSWORD_REQUIRED
}
