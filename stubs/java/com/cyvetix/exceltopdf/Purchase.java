// Stand-in for Purchase of the Play in-app billing helper classes (kept in the app's package): an
// owned item, known by its SKU.
package com.cyvetix.exceltopdf;

public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
