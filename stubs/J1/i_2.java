package J1;

/** Stand-in for Play Billing's QueryPurchasesParams (a() = newBuilder, Builder.b = setProductType, a = build). */
public final class i_2 {
    private final String productType;

    private i_2(String productType) {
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
        public i_2 a() {
            return new i_2(productType);
        }
    }
}
