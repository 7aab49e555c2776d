/*
 * Holds one product family's name, its product ids in display order, and each id's count and limit
 * used for labels.
 */
package com.velvara.evoicereader.ui.account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductCatalog {
    public String productName;
    public final List<String> productIds = new ArrayList<>();
    public final Map<String, Integer> counts = new HashMap<>();
    public final Map<String, Integer> limits = new HashMap<>();
    public int selectedIndex;
}
