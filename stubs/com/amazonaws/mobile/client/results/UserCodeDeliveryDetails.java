package com.amazonaws.mobile.client.results;

/** Stand-in for the AWS Android SDK's UserCodeDeliveryDetails: where a code was sent. */
public class UserCodeDeliveryDetails {
    private final String destination;

    public UserCodeDeliveryDetails(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }
}
