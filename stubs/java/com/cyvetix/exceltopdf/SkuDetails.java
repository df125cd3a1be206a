// Stand-in for SkuDetails of the Play in-app billing helper classes (kept in the app's package): a
// product's listing, of which the app reads the price.
package com.cyvetix.exceltopdf;

public class SkuDetails {
    private final String mPrice;

    SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
