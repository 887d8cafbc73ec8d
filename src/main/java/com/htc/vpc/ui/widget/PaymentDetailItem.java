/*
 * Holds a name and a value string, both set once by the constructor and read back through getters.
 */
package com.htc.vpc.ui.widget;

public class PaymentDetailItem {
    private String mItemName;
    private String mItemValue;
    public PaymentDetailItem(String itemName, String itemValue) {
        mItemName = itemName;
        mItemValue = itemValue;
    }

    public String getName() {
        return mItemName;
    }

    public String getValue() {
        return mItemValue;
    }
}
