package com.amazonaws.mobile.client;

/** Stand-in for the AWS Android SDK's UserStateDetails: the state a listener is told about. */
public class UserStateDetails {
    private final UserState userState;

    public UserStateDetails(UserState userState) {
        this.userState = userState;
    }

    public UserState getUserState() {
        return userState;
    }
}
