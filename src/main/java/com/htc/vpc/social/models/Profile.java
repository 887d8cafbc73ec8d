/*
 * Holds a user's identity fields parsed from JSON and serves as the author attached to Comment and
 * Review objects; every field is read once in the constructor and then only exposed through
 * getters.
 */
package com.htc.vpc.social.models;

import org.json.JSONObject;

public class Profile {
    private String mUid;
    private String mFirstName;
    private String mLastName;
    private String mThumbnail;
    private String mEmail;

    public Profile(final JSONObject jsonObject) {
        if (null != jsonObject) {
            // Absent keys become empty strings, while a null JSON object leaves every field null,
            // so callers checking for missing data must handle both cases.
            mUid = jsonObject.optString("uid");
            mFirstName = jsonObject.optString("firstName");
            mLastName = jsonObject.optString("lastName");
            mThumbnail = jsonObject.optString("thumbnail");
            mEmail = jsonObject.optString("email");
        }
    }

    public String getUid() {
        return mUid;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public String getEmail() {
        return mEmail;
    }

    @Override
    public String toString() {
        return "{ Profile :" +
                " uid = " + mUid +
                ", mFirstName = " + mFirstName +
                ", mLastName = " + mLastName +
                ", thumb = " + mThumbnail +
                ", email = " + mEmail + " }";
    }
}
