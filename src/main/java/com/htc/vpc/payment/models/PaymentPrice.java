/*
 * Reads one price entry from JSON into decimals and strings, treating a null object as an empty
 * one.
 */
package com.htc.vpc.payment.models;

import com.htc.vpc.common.VpcConfigs;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * A price of an offer; an id ending in "-free" marks a free one.
 */
public class PaymentPrice {

    private final String mId;
    private final BigDecimal mPrice;
    private final BigDecimal mPriceOriginal;
    private final String mCurrency;

    public PaymentPrice(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        mId = json.optString("id");
        mPrice = VpcConfigs.getPriceInst(json.optString("price", "0"));
        // With no "priceOriginal", the original falls back to "price", and to "0" if that is
        // absent too. For example, {"price":"2.99"} passes the same "2.99" for both values.
        mPriceOriginal = VpcConfigs.getPriceInst(json.optString("priceOriginal", json.optString("price", "0")));
        mCurrency = json.optString("currency");
    }

    public String getPriceID() {
        return mId;
    }

    public BigDecimal getPrice() {
        return mPrice;
    }

    public BigDecimal getPriceOriginal() {
        return mPriceOriginal;
    }

    public String getCurrency() {
        return mCurrency;
    }
}
