/*
 * Parses one deposit plan from JSON: its identifiers, the amount and currency of points it
 * credits, and two nested lists built element by element into Selling and Description objects. A
 * null object is replaced by an empty one. Every string field then becomes "", the amount is
 * parsed from "0", and both lists stay empty. The nested classes treat null elements the same way,
 * so any array element adds exactly one entry.
 */
package com.htc.vpc.payment.models;

import com.htc.vpc.common.VpcConfigs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A package of points that can be bought: how many points, what they cost ("sellings") and their
 * descriptions.
 */
public class WalletDepositPlan {

    public static class Selling {
        private final BigDecimal mPrice;

        /**
         * A null element or a missing "price" passes "0" to the price parser.
         */
        Selling(JSONObject json) {
            mPrice = VpcConfigs.getPriceInst(json == null ? "0" : json.optString("price", "0"));
        }

        public BigDecimal getPrice() {
            return mPrice;
        }
    }

    public static class Description {
        private final String mName;
        private final String mDescription;

        /**
         * A null element gives an empty name and description.
         */
        Description(JSONObject json) {
            mName = json == null ? "" : json.optString("name");
            mDescription = json == null ? "" : json.optString("description");
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    private final String mOid;
    private final String mProductMetaId;
    private final BigDecimal mDepositAmount;
    private final String mDepositCurrency;
    private final List<Selling> mSellings = new ArrayList<>();
    private final List<Description> mDescriptions = new ArrayList<>();

    public WalletDepositPlan(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        mOid = json.optString("oid");
        mProductMetaId = json.optString("productMetaId");
        mDepositAmount = VpcConfigs.getPriceInst(json.optString("depositAmount", "0"));
        mDepositCurrency = json.optString("depositCurrency");
        // A missing or non-array "sellings" leaves the list empty. A non-object element still adds
        // a Selling, priced from "0".
        JSONArray sellings = json.optJSONArray("sellings");
        for (int i = 0; sellings != null && i < sellings.length(); i++) {
            mSellings.add(new Selling(sellings.optJSONObject(i)));
        }
        // Descriptions follow the same rule: each element adds one entry, even a non-object one.
        JSONArray descriptions = json.optJSONArray("descriptions");
        for (int i = 0; descriptions != null && i < descriptions.length(); i++) {
            mDescriptions.add(new Description(descriptions.optJSONObject(i)));
        }
    }

    public String getOid() {
        return mOid;
    }

    public String getProductMetaId() {
        return mProductMetaId;
    }

    public BigDecimal getDepositAmount() {
        return mDepositAmount;
    }

    public String getDepositCurrency() {
        return mDepositCurrency;
    }

    public List<Selling> getSellings() {
        return mSellings;
    }

    public List<Description> getDescriptions() {
        return mDescriptions;
    }
}
