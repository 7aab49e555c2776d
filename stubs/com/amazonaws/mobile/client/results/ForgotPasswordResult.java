package com.amazonaws.mobile.client.results;

/** Stand-in for the AWS Android SDK's ForgotPasswordResult. */
public class ForgotPasswordResult {
    private final ForgotPasswordState state;
    private final UserCodeDeliveryDetails parameters;

    public ForgotPasswordResult(ForgotPasswordState state, UserCodeDeliveryDetails parameters) {
        this.state = state;
        this.parameters = parameters;
    }

    public ForgotPasswordState getState() {
        return state;
    }

    public UserCodeDeliveryDetails getParameters() {
        return parameters;
    }
}
