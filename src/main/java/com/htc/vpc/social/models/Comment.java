/*
 * Wraps one comment parsed from a JSON object: its message, its timestamp and its author as a
 * Profile, each read once in the constructor.
 */
package com.htc.vpc.social.models;

import org.json.JSONObject;

public class Comment {
    private String mMessage;
    private String mTimestamp;
    private Profile mProfile;

    public Comment(final JSONObject jsonObject) {
        if (null != jsonObject) {
            mMessage = jsonObject.optString("message");
            mTimestamp = jsonObject.optString("timestamp");
            // The Profile is built even when "profile" is absent, so for a non-null input
            // getProfile is never null; it is null only when the input itself was null.
            mProfile = new Profile(jsonObject.optJSONObject("profile"));
        }
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTimeStamp() {
        return mTimestamp;
    }

    public Profile getProfile() {
        return mProfile;
    }

    @Override
    public String toString(){
        return "{ Comment : " +
                "message = " + mMessage +
                ", timestamp = " + mTimestamp +
                ", profile = " + mProfile + " }";
    }
}
