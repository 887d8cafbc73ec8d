/*
 * Parses one transaction object into its time and its item list, with each item built as a
 * PaymentTransactionItem.
 */
package com.htc.vpc.payment.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A purchase: when it was made (milliseconds) and its items.
 */
public class PaymentTransaction {

    private final Date mTransactionTime;
    private final List<PaymentTransactionItem> mItems = new ArrayList<>();

    public PaymentTransaction(JSONObject json) {
        // A null object or a missing "transactionTime" gives 0, so the date becomes the epoch
        // start.
        mTransactionTime = new Date(json == null ? 0 : json.optLong("transactionTime"));
        JSONArray items = json == null ? null : json.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            mItems.add(new PaymentTransactionItem(items.optJSONObject(i)));
        }
    }

    public Date getTransactionTime() {
        return mTransactionTime;
    }

    public List<PaymentTransactionItem> getItems() {
        return mItems;
    }
}
