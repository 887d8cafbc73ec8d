/*
 * Builds one PaymentTransaction per array element, in order. A non-object element still produces
 * an entry, with epoch time and no items.
 */
package com.htc.vpc.payment.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The user's transactions; empty when built from null.
 */
public class PaymentTransactionResp {

    private final List<PaymentTransaction> mTransactions = new ArrayList<>();

    public PaymentTransactionResp(JSONArray transactions) {
        for (int i = 0; transactions != null && i < transactions.length(); i++) {
            mTransactions.add(new PaymentTransaction(transactions.optJSONObject(i)));
        }
    }

    public List<PaymentTransaction> getTransactionList() {
        return mTransactions;
    }
}
