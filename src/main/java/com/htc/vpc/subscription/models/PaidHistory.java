/*
 * Holds one paid-history entry parsed from JSON: an external subscription id, create and expiry
 * times, and a transaction type. SubscriptionRecord builds one for each element of its paidHistory
 * array.
 */
package com.htc.vpc.subscription.models;

import org.json.JSONObject;

public class PaidHistory {
    private String mThirdPartySubsId = "";
    private long mExpiredTime = 0;
    private long mCreateTime = 0;
    private String mTransactionType = "";

    /**
     * A null object, which is passed for non-object array elements, keeps the empty-string and
     * zero defaults. Missing time keys in a present object also read as 0.
     */
    public PaidHistory(JSONObject jsonObject) {
        if (jsonObject != null) {
            mThirdPartySubsId = jsonObject.optString("thirdpartySubsId");
            mExpiredTime = jsonObject.optLong("expiredTime");
            mCreateTime = jsonObject.optLong("createTime");
            mTransactionType = jsonObject.optString("transactionType");
        }
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public long getExpiredTime() {
        return mExpiredTime;
    }

    public String getThirdPartySubsId() {
        return mThirdPartySubsId;
    }

    public String getTransactionType() {
        return mTransactionType;
    }
}
