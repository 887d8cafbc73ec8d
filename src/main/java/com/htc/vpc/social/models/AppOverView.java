/*
 * Parses one app's rating summary from JSON (id, average rating, review count and country code),
 * reading each value once in the constructor and exposing it through getters.
 */
package com.htc.vpc.social.models;

import org.json.JSONObject;

public class AppOverView {
    private String mAppId;
    private double mRating;
    private int mReviewCount;
    private String mCountryCode;

    public AppOverView(final JSONObject jsonObject) {
        if (null != jsonObject) {
            mAppId = jsonObject.optString("pid");
            // A missing or non-numeric "rating" gives -1, but a null JSON object leaves the field
            // at 0, so -1 alone does not mark an absent rating.
            mRating = jsonObject.optDouble("rating", -1);
            mReviewCount = jsonObject.optInt("rvCount", -1);
            mCountryCode = jsonObject.optString("countryCode");
        }
    }


    public String getAppId() {
        return mAppId;
    }

    public double getRating() {
        return mRating;
    }

    public int getReviewCount() {
        return mReviewCount;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    @Override
    public String toString(){
        return "{ AppOverView : " +
                "app id = " + mAppId +
                ", rating = " + mRating +
                ", rv count = " + mReviewCount +
                ", countryCode = " + mCountryCode + " }";
    }
}
