package com.amazonaws.mobile.config;

import org.json.JSONObject;

/** Stand-in for the AWS Android SDK's AWSConfiguration: holds the app's configuration JSON. */
public class AWSConfiguration {
    private final JSONObject config;

    public AWSConfiguration(JSONObject config) {
        this.config = config;
    }
}
