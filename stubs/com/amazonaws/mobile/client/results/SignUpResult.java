package com.amazonaws.mobile.client.results;

/** Stand-in for the AWS Android SDK's SignUpResult: whether the account is confirmed. */
public class SignUpResult {
    private final boolean confirmationState;

    public SignUpResult(boolean confirmationState) {
        this.confirmationState = confirmationState;
    }

    public boolean getConfirmationState() {
        return confirmationState;
    }
}
