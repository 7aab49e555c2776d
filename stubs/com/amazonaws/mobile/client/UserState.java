package com.amazonaws.mobile.client;

/** Stand-in for the AWS Android SDK's sign-in states. */
public enum UserState {
    SIGNED_IN,
    SIGNED_OUT,
    SIGNED_OUT_USER_POOLS_TOKENS_INVALID,
    SIGNED_OUT_FEDERATED_TOKENS_INVALID
}
