// Stand-in for Inventory of the Play in-app billing helper classes (kept in the app's package): the
// owned purchases and product details a query returns.
package com.cyvetix.exceltopdf;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    // No store lists the products here, so no SKU has details and the app shows no price.
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
