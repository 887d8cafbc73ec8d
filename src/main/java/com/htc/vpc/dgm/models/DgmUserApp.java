package com.htc.vpc.dgm.models;

import org.json.JSONObject;

/**
 * An app the user owns; one with an expiry date is owned through a subscription.
 */
public class DgmUserApp {

    private final String mAppId;
    private final long mExpireDate;

    public DgmUserApp(JSONObject json) {
        mAppId = json == null ? "" : json.optString("appId");
        mExpireDate = json == null ? 0 : json.optLong("expireDate");
    }

    public String getAppID() {
        return mAppId;
    }

    /** Milliseconds; 0 when the app does not expire. */
    public long getExpireDate() {
        return mExpireDate;
    }

    public boolean hasExpireDay() {
        return mExpireDate > 0;
    }
}
