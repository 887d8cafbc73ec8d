package com.htc.vpc.ui.widget;

/**
 * A payment method item used in the payment list.
 */
public class PaymentMethodItem {
    // The title of this payment method
    private String mTitle;
    // The summary of this payment method
    private String mSummary;
    // The method code of this payment method
    private int mMethod;

    /**
     * The first argument becomes the title and the last becomes the code returned by getMethod.
     */
    public PaymentMethodItem(String method, String mSummary ,int mode) {
        this.mTitle = method;
        this.mSummary = mSummary;
        mMethod = mode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSummary() {
        return mSummary;
    }

    public int getMethod() {
        return mMethod;
    }
}
