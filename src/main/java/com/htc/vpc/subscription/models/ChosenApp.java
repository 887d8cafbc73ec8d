/*
 * Holds one chosen app entry read from JSON, with the same keys and getters as AutorenewApp.
 * SubscriptionAppRecord builds one for each element of its chosenApps array. Values are fixed once
 * the constructor returns.
 */
package com.htc.vpc.subscription.models;

import org.json.JSONObject;

public class ChosenApp {
    private String mAppId;

    private String mAppTitle;

    private String mProductId;

    private String mUserAppId;

    private String mPolicyId;

    private Long mChosenDate;

    private String mDeveloperId;

    /**
     * A null object leaves every field null, including the boxed chosen date. Otherwise a missing
     * chosenDate becomes 0 and a missing string key becomes an empty string.
     */
    public ChosenApp(JSONObject jsonObject) {
        if (jsonObject != null) {
            mAppId = jsonObject.optString("appId");
            mAppTitle = jsonObject.optString("appTitle");
            mProductId = jsonObject.optString("productId");
            mUserAppId = jsonObject.optString("userAppId");
            mPolicyId = jsonObject.optString("policyId");
            mChosenDate = jsonObject.optLong("chosenDate");
            mDeveloperId = jsonObject.optString("developerId");
        }
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppTitle() {
        return mAppTitle;
    }

    public Long getChosenDate() {
        return mChosenDate;
    }

    public String getDeveloperId() {
        return mDeveloperId;
    }

    public String getPolicyId() {
        return mPolicyId;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getUserAppId() {
        return mUserAppId;
    }
}
