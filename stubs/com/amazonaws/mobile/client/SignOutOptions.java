package com.amazonaws.mobile.client;

/** Stand-in for the AWS Android SDK's SignOutOptions (builder().invalidateTokens(b).build()). */
public class SignOutOptions {
    /**
     * The flag is stored but never read back, since this stub has no getter, unlike the SDK's
     * isInvalidateTokens().
     */
    private final boolean invalidateTokens;

    private SignOutOptions(boolean invalidateTokens) {
        this.invalidateTokens = invalidateTokens;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean invalidateTokens;

        public Builder invalidateTokens(boolean invalidateTokens) {
            this.invalidateTokens = invalidateTokens;
            return this;
        }

        public SignOutOptions build() {
            return new SignOutOptions(invalidateTokens);
        }
    }
}
