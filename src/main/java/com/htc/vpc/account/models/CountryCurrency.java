/*
 * Holds one currency's exchange rate, minimum price, minimum unit, name and symbol, all read as
 * strings from a JSON object, and each getter returns an empty string in place of null.
 */
package com.htc.vpc.account.models;

import org.json.JSONObject;

public class CountryCurrency {
    // Exchange Rate
    private String mExRate;

    // Price at least
    private String mMin;

    private String mMinUnit;

    private String mName;

    private String mSymbol;

    public CountryCurrency(JSONObject json) {
        if (json != null) {
            // exRate
            mExRate = json.optString("exRate");

            mMin = json.optString("min");

            mMinUnit = json.optString("minUnit");

            mName = json.optString("name");

            mSymbol = json.optString("symbol");
        }
    }

    public String getExRate() {
        // These fields stay null only when the constructor got a null object, because optString
        // gives an empty string for a missing key.
        return (mExRate == null) ? "" : mExRate;
    }

    public String getMinPrice() {
        return (mMin == null) ? "" : mMin;
    }

    public String getMinUnit() {
        return (mMinUnit == null) ? "" : mMinUnit;
    }

    public String getName() {
        return (mName == null) ? "" : mName;
    }

    public String getSymbol() {
        return (mSymbol == null) ? "" : mSymbol;
    }
}
