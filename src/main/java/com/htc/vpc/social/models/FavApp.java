/*
 * Holds one favourite-app entry parsed from JSON (app id, add time, country code and app type),
 * each read once in the constructor.
 */
package com.htc.vpc.social.models;

import org.json.JSONObject;

public class FavApp {
    private String mAppId;
    private String mAddTime;
    private String mCountryCode;
    private int mAppType;

    public FavApp(final JSONObject jsonObject) {
        if (null != jsonObject) {
            mAppId = jsonObject.optString("pid");
            mAddTime = jsonObject.optString("addTime");
            mCountryCode = jsonObject.optString("countryCode");
            // Unlike the counters in the rating models, a missing "appType" defaults to 0, not -1;
            // the value has no getter and appears only in toString.
            mAppType = jsonObject.optInt("appType");
        }
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAddTime() {
        return mAddTime;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    @Override
    public String toString() {
        return "{ FavApp : " +
                "app id = " + mAppId +
                ", add time = " + mAddTime +
                ", countryCode = " + mCountryCode +
                ", appType = " + mAppType + " }";
    }
}
