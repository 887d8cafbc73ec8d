/*
 * Holds one product's meta id and its smart, origin and promotion prices, each parsed by
 * MarketPrice.
 */
package com.htc.vpc.market.models;

import org.json.JSONObject;

/**
 * The prices of one product: the smart (to pay) price, the origin price's id and a promotion.
 */
public class ProductPrice {

    private final String mProductMetaId;
    private final MarketPrice mSmartPrice;
    private final MarketPrice mOrigin;
    private final MarketPrice mPromotion;

    public ProductPrice(JSONObject json) {
        // A null json gives an empty id, and each price is then built from null, so all three
        // MarketPrice fields are always non-null.
        mProductMetaId = json == null ? "" : json.optString("productMetaId");
        // A missing sub-object also reaches MarketPrice as null, where it is read as empty, with
        // "0" as the default for its amounts.
        mSmartPrice = new MarketPrice(json == null ? null : json.optJSONObject("smartPrice"));
        mOrigin = new MarketPrice(json == null ? null : json.optJSONObject("origin"));
        mPromotion = new MarketPrice(json == null ? null : json.optJSONObject("promotion"));
    }

    public String getProductMetaId() {
        return mProductMetaId;
    }

    public MarketPrice getSmartPrice() {
        return mSmartPrice;
    }

    public MarketPrice getOrigin() {
        return mOrigin;
    }

    public MarketPrice getPromotion() {
        return mPromotion;
    }
}
