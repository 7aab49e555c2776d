package J1;

/** Stand-in for Play Billing's ConsumeParams (b() = newBuilder, Builder.b = setPurchaseToken, a = build). */
public final class b_2 {
    private final String purchaseToken;

    private b_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * A null token still builds here; Play Billing's ConsumeParams builder throws instead.
         */
        public b_2 a() {
            return new b_2(purchaseToken);
        }
    }
}
