package com.amazonaws.mobile.client.results;

/** Stand-in for the AWS Android SDK's Tokens; only the ID token is issued. */
public class Tokens {
    private final Token idToken;

    public Tokens(String idToken) {
        this.idToken = new Token(idToken);
    }

    public Token getIdToken() {
        return idToken;
    }
}
