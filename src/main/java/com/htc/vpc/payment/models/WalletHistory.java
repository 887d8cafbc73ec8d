/*
 * Copies one history entry's JSON fields into immutable fields. Most are strings; the date is a
 * long, and the amount and balance are doubles. A null object is read as an empty one, so every
 * getter returns a default instead of failing.
 */
package com.htc.vpc.payment.models;

import org.json.JSONObject;

/**
 * An entry of the wallet's history: a deposit, a purchase or a redeemed card.
 */
public class WalletHistory {

    private final String mAccountId;
    private final String mProductId;
    private final String mSn;
    private final long mDate;
    private final String mTransactionId;
    private final String mPaymentMethod;
    private final String mTransactionCurrency;
    private final String mTransactionAmount;
    private final String mEvent;
    private final String mDescription;
    private final double mAmount;
    private final double mBalance;

    public WalletHistory(JSONObject json) {
        // Replacing null with an empty object lets every opt call below run and return its
        // default, such as "" for strings.
        if (json == null) {
            json = new JSONObject();
        }
        mAccountId = json.optString("accountId");
        mProductId = json.optString("productId");
        mSn = json.optString("sn");
        // A missing or unreadable "date" gives 0.
        mDate = json.optLong("date");
        mTransactionId = json.optString("transactionId");
        mPaymentMethod = json.optString("paymentMethod");
        mTransactionCurrency = json.optString("transactionCurrency");
        // The transaction amount is kept as the reply's text, unlike the numeric amount and
        // balance below.
        mTransactionAmount = json.optString("transactionAmount");
        mEvent = json.optString("event");
        mDescription = json.optString("description");
        // A missing or non-numeric amount or balance falls back to 0.
        mAmount = json.optDouble("amount", 0);
        mBalance = json.optDouble("balance", 0);
    }

    public String getAccountId() {
        return mAccountId;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getSn() {
        return mSn;
    }

    /** Milliseconds. */
    public long getDate() {
        return mDate;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public String getPaymentMethod() {
        return mPaymentMethod;
    }

    public String getTransactionCurrency() {
        return mTransactionCurrency;
    }

    public String getTransactionAmount() {
        return mTransactionAmount;
    }

    public String getEvent() {
        return mEvent;
    }

    public String getDescription() {
        return mDescription;
    }

    public double getAmount() {
        return mAmount;
    }

    public double getBalance() {
        return mBalance;
    }
}
