/*
 * Fills the inherited ProductCatalog tables for three Amazon Polly products: each id maps in
 * counts to the number in its own id and in limits to a separate figure, and selectedIndex is set
 * to 1.
 */
package com.velvara.evoicereader.ui.account;

public class AmazonPollyVoice extends ProductCatalog {
    public AmazonPollyVoice() {
        selectedIndex = 1;
        productName = "Amazon Polly";
        productIds.add("400000_polly");
        productIds.add("1000000_polly");
        productIds.add("2000000_polly");
        counts.put("400000_polly", 400000);
        counts.put("1000000_polly", 1000000);
        counts.put("2000000_polly", 2000000);
        limits.put("400000_polly", 10);
        limits.put("1000000_polly", 25);
        limits.put("2000000_polly", 50);
    }
}
