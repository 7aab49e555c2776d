package com.amazonaws.mobile.client.results;

/** Stand-in for the AWS Android SDK's Token: a JWT string. */
public class Token {
    private final String tokenString;

    public Token(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }
}
