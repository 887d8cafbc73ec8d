/*
 * Parses the market reply's "productPrices" array, in order, into ProductPrice objects.
 */
package com.htc.vpc.market.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The market service's prices of the asked products ("productPrices").
 */
public class MarketPriceResponse {

    private final List<ProductPrice> mProductPrices = new ArrayList<>();

    public MarketPriceResponse(JSONObject json) {
        JSONArray prices = json == null ? null : json.optJSONArray("productPrices");
        // A null reply or a missing array gives an empty list. A non-object entry still yields a
        // ProductPrice built from null.
        for (int i = 0; prices != null && i < prices.length(); i++) {
            mProductPrices.add(new ProductPrice(prices.optJSONObject(i)));
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<ProductPrice> getProductPrices() {
        return mProductPrices;
    }
}
