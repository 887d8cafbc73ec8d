/*
 * Reads one price object of the market service into decimal amounts and display strings. A null
 * object is treated as empty, so every field still gets a value.
 */
package com.htc.vpc.market.models;

import com.htc.vpc.common.VpcConfigs;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * A price of the market service: the price to pay and the original one, with their display
 * strings, the id of the price and a promotion's text.
 */
public class MarketPrice {

    private final BigDecimal mPrice;
    private final BigDecimal mOriginPrice;
    private final String mPriceForDisplay;
    private final String mOriginPriceForDisplay;
    private final String mId;
    private final String mPriceString;

    public MarketPrice(JSONObject json) {
        // Replacing null with an empty object lets each lookup below fall back to its default.
        if (json == null) {
            json = new JSONObject();
        }
        // A missing amount is read as "0" before VpcConfigs.getPriceInst converts it; the original
        // price below follows the same rule.
        mPrice = VpcConfigs.getPriceInst(json.optString("price", "0"));
        mOriginPrice = VpcConfigs.getPriceInst(json.optString("originPrice", "0"));
        // A missing string becomes "", never null, because of optString's default; this applies to
        // every string field here.
        mPriceForDisplay = json.optString("priceForDisplay");
        mOriginPriceForDisplay = json.optString("originPriceForDisplay");
        mId = json.optString("id");
        mPriceString = json.optString("priceString");
    }

    public BigDecimal getPrice() {
        return mPrice;
    }

    public BigDecimal getOriginPrice() {
        return mOriginPrice;
    }

    public String getPriceForDisplay() {
        return mPriceForDisplay;
    }

    public String getOriginPriceForDisplay() {
        return mOriginPriceForDisplay;
    }

    public String getId() {
        return mId;
    }

    public String getPriceString() {
        return mPriceString;
    }
}
