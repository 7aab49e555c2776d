/*
 * Fills the inherited ProductCatalog tables for three Amazon Polly Neural products: each id maps
 * in counts to the number in its own id and in limits to a separate figure, and selectedIndex is
 * set to 4.
 */
package com.velvara.evoicereader.ui.account;

public class AmazonPollyNeuralVoice extends ProductCatalog {
    public AmazonPollyNeuralVoice() {
        selectedIndex = 4;
        productName = "Amazon Polly Neural";
        productIds.add("200000_neural_polly");
        productIds.add("600000_neural_polly");
        productIds.add("1200000_neural_polly");
        counts.put("200000_neural_polly", 200000);
        counts.put("600000_neural_polly", 600000);
        counts.put("1200000_neural_polly", 1200000);
        limits.put("200000_neural_polly", 5);
        limits.put("600000_neural_polly", 15);
        limits.put("1200000_neural_polly", 30);
    }
}
