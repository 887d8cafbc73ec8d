/*
 * Holds one price option of a plan, parsed from JSON: id, default flag, type, currency, and
 * current and original amounts. Both amounts are turned into BigDecimal by
 * VpcConfigs.getPriceInst.
 */
package com.htc.vpc.subscription.models;

import com.htc.vpc.common.VpcConfigs;

import java.math.BigDecimal;

import org.json.JSONObject;

public class SubscriptionPrice {
    private String mId = "";
    private boolean mIsDefault = false;
    private String mType = "";
    private String mCurrency = "";
    /**
     * Starting from getPriceInst(0.0) keeps both amounts non-null even when the object is null.
     */
    private BigDecimal mPrice = VpcConfigs.getPriceInst(0.0);
    private BigDecimal mPriceOriginal = VpcConfigs.getPriceInst(0.0);

    public SubscriptionPrice(JSONObject jsonObject) {
        if (jsonObject != null) {
            mId = jsonObject.optString("id");
            mIsDefault = jsonObject.optBoolean("isDefault");
            mType = jsonObject.optString("type");
            mCurrency = jsonObject.optString("currency");
            // The 0.0 fallback means a missing or non-numeric price is converted as zero.
            mPrice = VpcConfigs.getPriceInst(jsonObject.optDouble("price", 0.0));
            mPriceOriginal = VpcConfigs.getPriceInst(jsonObject.optDouble("priceOriginal", 0.0));
        }
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getId() {
        return mId;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    public BigDecimal getPrice() {
        return mPrice;
    }

    public BigDecimal getPriceOriginal() {
        return mPriceOriginal;
    }

    public String getType() {
        return mType;
    }
}
