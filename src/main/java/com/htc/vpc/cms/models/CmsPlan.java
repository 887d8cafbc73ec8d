/*
 * Parses a CMS plan, which holds its id, type, title, picture address, offer, product metadata and
 * price. It serves as an order-history item named by its plan id.
 */
package com.htc.vpc.cms.models;

import com.htc.vpc.common.VpcConfigs;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * A plan of the CMS: a bundle of contents (type "bundle") or another plan of products.
 */
public class CmsPlan implements IOrderData {

    private final String mPlanId;
    private final String mType;
    private final String mTitle;
    private final String mUrl;
    private final String mOfferId;
    private final String mProductMetaId;
    private final BigDecimal mPrice;

    public CmsPlan(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        mPlanId = json.optString("plan_id");
        mType = json.optString("type");
        mTitle = json.optString("title");
        mUrl = json.optString("url");
        mOfferId = json.optString("offer_id");
        mProductMetaId = json.optString("prod_meta_id");
        // A missing price defaults to "0" and becomes 0.00. getPriceInst trims the text and rounds
        // half up to two places, so "4.995" gives 5.00. Non-numeric text makes the BigDecimal
        // constructor throw NumberFormatException.
        mPrice = VpcConfigs.getPriceInst(json.optString("price", "0"));
    }

    public String getPlanId() {
        return mPlanId;
    }

    /** "bundle", or the kind of another plan. */
    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The plan's picture. */
    public String getUrl() {
        return mUrl;
    }

    public String getOfferId() {
        return mOfferId;
    }

    public String getProductMetaId() {
        return mProductMetaId;
    }

    public BigDecimal getPrice() {
        return mPrice;
    }

    @Override
    public OrderDataType getDataType() {
        return OrderDataType.CmsPlan;
    }

    @Override
    public String getTopTitle() {
        return mTitle;
    }

    @Override
    public String getId() {
        return mPlanId;
    }
}
