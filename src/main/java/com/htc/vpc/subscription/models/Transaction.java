/*
 * Holds two transaction ids and a numeric amount parsed from JSON, with the amount converted to
 * BigDecimal by VpcConfigs.getPriceInst.
 */
package com.htc.vpc.subscription.models;

import com.htc.vpc.common.VpcConfigs;

import java.math.BigDecimal;

import org.json.JSONObject;

public class Transaction {
    private String mThirdPartyTranId = "";
    private String mHtcPayTransId = "";
    private BigDecimal mNumber = VpcConfigs.getPriceInst(0.0);

    public Transaction(JSONObject jsonObject) {
        if (jsonObject != null) {
            mThirdPartyTranId = jsonObject.optString("thirdpartyTranId");
            mHtcPayTransId = jsonObject.optString("htcPayTransId");
            // The has check keeps the zero default when the key is absent, so getPriceInst only
            // sees a value that was actually sent.
            if (jsonObject.has("number")) {
                mNumber = VpcConfigs.getPriceInst(jsonObject.optDouble("number"));
            }
        }
    }

    public String getHtcPayTransId() {
        return mHtcPayTransId;
    }

    public BigDecimal getNumber() {
        return mNumber;
    }

    /**
     * The accessor name keeps the field's m prefix; it returns the thirdpartyTranId value, which
     * is empty when absent.
     */
    public String getmThirdPartyTranId() {
        return mThirdPartyTranId;
    }
}
