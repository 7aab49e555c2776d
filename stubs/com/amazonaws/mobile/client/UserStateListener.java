package com.amazonaws.mobile.client;

/** Stand-in for the AWS Android SDK's UserStateListener. */
public interface UserStateListener {
    void onUserStateChanged(UserStateDetails details);
}
