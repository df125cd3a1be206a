// Stand-in for com.crashlytics.android.answers.PurchaseEvent (Fabric Answers): the four setters
// the app chains (price, currency, item name, success).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent {
    private BigDecimal mItemPrice;
    private Currency mCurrency;
    private String mItemName;
    private boolean mSuccess;

    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        mItemPrice = itemPrice;
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        mCurrency = currency;
        return this;
    }

    public PurchaseEvent putItemName(String itemName) {
        mItemName = itemName;
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        mSuccess = success;
        return this;
    }

    @Override
    public String toString() {
        return "Purchase " + mItemName + " " + mItemPrice + " " + mCurrency + " success=" + mSuccess;
    }
}
