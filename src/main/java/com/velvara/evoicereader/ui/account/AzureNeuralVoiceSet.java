/*
 * Fills the inherited catalog with three Azure neural products, giving each product id a count and
 * a limit, and sets the selected index to 4.
 */
package com.velvara.evoicereader.ui.account;

public class AzureNeuralVoiceSet extends ProductCatalog {
    public AzureNeuralVoiceSet() {
        selectedIndex = 4;
        productName = "Azure Speech Neural";
        productIds.add("200000_neural_azure");
        productIds.add("600000_neural_azure");
        productIds.add("1200000_neural_azure");
        // Each count equals the number at the start of its product id, e.g. 600000 for
        // "600000_neural_azure".
        counts.put("200000_neural_azure", 200_000);
        counts.put("600000_neural_azure", 600_000);
        counts.put("1200000_neural_azure", 1_200_000);
        limits.put("200000_neural_azure", 5);
        limits.put("600000_neural_azure", 15);
        limits.put("1200000_neural_azure", 30);
    }
}
