package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's ProductDetails: a = getDescription, b = getName,
 * c = getOneTimePurchaseOfferDetails, d = getProductId.
 */
public final class ProductDetails {
    private final String productId;
    private final String name;
    private final String description;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String name, String description, String formattedPrice) {
        this.productId = productId;
        this.name = name;
        this.description = description;
        // The offer is always set, so c() never gives null here; Play gives null for products with
        // no one-time offer, such as subscriptions.
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String a() {
        return description;
    }

    public String b() {
        return name;
    }

    public OneTimePurchaseOfferDetails c() {
        return offer;
    }

    public String d() {
        return productId;
    }

    /** a = getFormattedPrice. */
    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String a() {
            return formattedPrice;
        }
    }
}
