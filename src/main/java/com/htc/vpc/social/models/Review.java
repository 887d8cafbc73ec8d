/*
 * Parses one review record from JSON: the reviewed app and reviewing user, the rating, message and
 * version, the admin and developer replies as nested Comment objects, and the author as a Profile.
 * All values are read once in the constructor, and afterwards the object only exposes them.
 * SocialResponse builds these for single reviews and for each entry of a review list.
 */
package com.htc.vpc.social.models;

import org.json.JSONObject;

public class Review {
    private String mAppId;
    private String mUid;
    private String mReviewId;
    private String mTimestamp;
    private String mMessage;
    private int mRating;
    private String mAppVersion;
    private String mCountryCode;
    private String mParentId;
    private Comment mAdminComment;
    private Comment mDevelopComment;
    private Profile mProfile;
    /**
     * Read from "rvCount" like the counter in AppOverView; -1 marks a missing or non-numeric
     * value.
     */
    private int mReviewCount;

    public Review(final JSONObject jsonObject) {
        if (null != jsonObject) {
            mAppId = jsonObject.optString("pid");
            mUid = jsonObject.optString("uid");
            mReviewId = jsonObject.optString("reviewId");
            mTimestamp = jsonObject.optString("timestamp");
            mMessage = jsonObject.optString("message");
            // A missing or non-integer "rating" becomes -1, so an absent rating can be told apart
            // from a real one; a null input leaves 0 instead.
            mRating = jsonObject.optInt("rating", -1);
            mAppVersion = jsonObject.optString("pVersion");
            mCountryCode = jsonObject.optString("countryCode");
            mParentId = jsonObject.optString("parentId");
            // Both reply comments are constructed for every non-null input, so an absent reply
            // shows up as a Comment whose message, timestamp and profile are null, not as a null
            // Comment; test its fields rather than the Comment reference.
            mAdminComment = new Comment(jsonObject.optJSONObject("adminComment"));
            mDevelopComment = new Comment(jsonObject.optJSONObject("developerComment"));
            mProfile = new Profile(jsonObject.optJSONObject("profile"));
            mReviewCount = jsonObject.optInt("rvCount", -1);
        }
    }

    public String getAppId() {
        return mAppId;
    }

    public String getUid() {
        return mUid;
    }

    public String getReviewId() {
        return mReviewId;
    }

    public String getTimeStamp() {
        return mTimestamp;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getRating() {
        return mRating;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getParentId() {
        return mParentId;
    }

    public Comment getAdminComment() {
        return mAdminComment;
    }

    public Comment getDevelopComment() {
        return mDevelopComment;
    }

    public Profile getProfile() {
        return mProfile;
    }

    public int getReviewCount() {
        return  mReviewCount;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("{ Review : ")
                .append("app id = " + mAppId)
                .append(", uid = " + mUid)
                .append(", review id = " + mReviewId)
                .append(", timestamp = " + mTimestamp)
                .append(", msg = " + mMessage)
                .append(", rating = " + mRating)
                .append(", app ver = " + mAppVersion)
                .append(", country code = " + mCountryCode)
                .append(", parent id = " + mParentId)
                .append(", admin comment = " + mAdminComment)
                .append(", dev comment = " + mDevelopComment)
                .append(", profile = " + mProfile)
                .append(", review count = " + mReviewCount)
                .append(" }");
        return builder.toString();
    }

}
