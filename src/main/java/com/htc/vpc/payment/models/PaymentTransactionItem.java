package com.htc.vpc.payment.models;

import com.htc.vpc.common.VpcConfigs;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * One bought item of a transaction: the id of the content or plan, and what it cost.
 */
public class PaymentTransactionItem {

    private final String mInGameId;
    private final BigDecimal mAmountTotal;

    public PaymentTransactionItem(JSONObject json) {
        mInGameId = json == null ? "" : json.optString("inGameId");
        mAmountTotal = VpcConfigs.getPriceInst(json == null ? "0" : json.optString("amountTotal", "0"));
    }

    public String getInGameId() {
        return mInGameId;
    }

    public BigDecimal getAmountTotal() {
        return mAmountTotal;
    }
}
