/*
 * Reads a single verification flag from JSON, defaulting to false when "isVerified" is missing or
 * unreadable; the flag stays mutable through setVerified.
 */
package com.htc.vpc.social.models;

import org.json.JSONObject;

public class VerifyResonse {
    private boolean isVerified;

    public static VerifyResonse create(final JSONObject json) {
        return null == json ? null : new VerifyResonse(json);
    }

    public VerifyResonse(final JSONObject json) {
        if (null != json) {
            isVerified = json.optBoolean("isVerified");
        }
    }


    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }
}
