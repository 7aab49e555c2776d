package com.google.mlkit.nl.languageid;

/**
 * Stand-in for ML Kit's LanguageIdentification (com.google.mlkit.nl.languageid): getClient gives
 * the one LanguageIdentifier, built on first use.
 */
public class LanguageIdentification {
    private static LanguageIdentifier instance;

    public static synchronized LanguageIdentifier getClient() {
        if (instance == null) {
            try {
                instance = new LanguageIdentifier();
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Language profiles not readable", e);
            }
        }
        return instance;
    }
}
