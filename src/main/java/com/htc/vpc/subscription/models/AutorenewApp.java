/*
 * Holds one auto-renew game entry read from a JSON object and exposes each field through a getter.
 * SubscriptionAppRecord builds one of these for each element of its "autoRenewGames" array. Fields
 * are set only in the constructor and never change afterwards.
 */
package com.htc.vpc.subscription.models;

import org.json.JSONObject;

public class AutorenewApp {
    private String mAppId;

    private String mAppTitle;

    private String mProductId;

    private String mUserAppId;

    private String mPolicyId;

    private Long mChosenDate;

    private String mDeveloperId;

    /**
     * With a null object, every field stays null, including the boxed chosen date. With an object,
     * a missing string key reads as an empty string and a missing chosenDate reads as 0.
     */
    public AutorenewApp(JSONObject jsonObject) {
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
