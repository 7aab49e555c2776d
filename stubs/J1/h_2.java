package J1;

/** Stand-in for Play Billing's QueryPurchaseHistoryParams (a() = newBuilder, Builder.b = setProductType, a = build). */
public final class h_2 {
    private final String productType;

    private h_2(String productType) {
        this.productType = productType;
    }

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * Builds even with a null product type; Play Billing's builder throws instead.
         */
        public h_2 a() {
            return new h_2(productType);
        }
    }
}
