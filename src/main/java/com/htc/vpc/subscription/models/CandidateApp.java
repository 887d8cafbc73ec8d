/*
 * Parses one candidate app entry from JSON: a must flag, ids, a title and a subscribed flag.
 * CandidateSection creates one of these for each element of its candidateApps array.
 */
package com.htc.vpc.subscription.models;

import org.json.JSONObject;

public class CandidateApp {
    private boolean mMustFlag = false;
    private String mAppId = "";
    private String mAppTitle = "";
    private String mProductId = "";
    private boolean mSubscribed = false;

    /**
     * The field initializers give empty strings and false. So a null object, which
     * CandidateSection passes for non-object array elements, yields a blank app that is neither
     * must nor subscribed.
     */
    public CandidateApp(JSONObject jsonObject) {
        if (jsonObject != null) {
            mMustFlag = jsonObject.optBoolean("mustFlag");
            mAppId = jsonObject.optString("appId");
            mAppTitle = jsonObject.optString("appTitle");
            mProductId = jsonObject.optString("productId");
            mSubscribed = jsonObject.optBoolean("subscribed");
        }
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppTitle() {
        return mAppTitle;
    }

    public boolean isMust() {
        return mMustFlag;
    }

    public String getProductId() {
        return mProductId;
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }
}
