package com.amazonaws.mobile.client.results;

/** Stand-in for the AWS Android SDK's SignInResult. */
public class SignInResult {
    private final SignInState signInState;

    public SignInResult(SignInState signInState) {
        this.signInState = signInState;
    }

    public SignInState getSignInState() {
        return signInState;
    }
}
