package com.htc.vpc.payment;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of a purchase, by key. A purchase needs the user's token, the product, the country,
 * the catalog, and an offer or a product meta id to price it by.
 */
public abstract class AbsPaymentParams {

    private static final String[] REQUIRED = {"user_token", "productId", "countryCode", "catalog"};

    private final Map<String, String> mParams = new HashMap<>();

    public String getParam(String key) {
        return mParams.get(key);
    }

    public void addParam(String key, String value) {
        mParams.put(key, value);
    }

    /** 1 is the wallet; 0 when none is set. */
    public int getPaymentMethod() {
        try {
            return Integer.parseInt(getParam("paymentMethod"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean selfCheck() {
        return fieldForLacks().isEmpty();
    }

    /** The missing fields, comma separated; "" when none is missing. */
    public String fieldForLacks() {
        StringBuilder lacks = new StringBuilder();
        for (String key : REQUIRED) {
            if (TextUtils.isEmpty(getParam(key))) {
                lacks.append(lacks.length() > 0 ? "," : "").append(key);
            }
        }
        if (TextUtils.isEmpty(getParam("offerId")) && TextUtils.isEmpty(getParam("prod_meta_id"))) {
            lacks.append(lacks.length() > 0 ? "," : "").append("offerId|prod_meta_id");
        }
        return lacks.toString();
    }
}
