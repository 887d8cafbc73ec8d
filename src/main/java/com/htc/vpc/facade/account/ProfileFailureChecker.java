package com.htc.vpc.facade.account;

import android.util.Log;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checker class for checking HTTP failure common for Profile API
 */
public class ProfileFailureChecker {

    private static final String TAG = ProfileFailureChecker.class.getSimpleName();
    private int mStatusCode;
    private int mCode;
    private String mMessage;

    /**
     * A missing response or a body that is not JSON is only logged, so the fields stay 0, 0 and
     * null and isKeyExpired() returns false.
     */
    public ProfileFailureChecker(VolleyError error) {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(new String(error.networkResponse.data));
            mStatusCode = jsonObj.optInt("status");
            mCode = jsonObj.optInt("code");
            mMessage = jsonObj.optString("message");

            Log.d(TAG, "{" + mStatusCode + "}, {" + mCode + "}, {" + mMessage + "}");

        } catch (JSONException e) {
            Log.d(TAG, "Error while parsing response", e);
        } catch (NullPointerException e) {
            Log.d(TAG, "Can not get network response, may be there is no network connection", e);
        }
    }

    /**
     * Check whether application key is expired or not.
     *
     * @return true for expired key. False for others.
     */
    public boolean isKeyExpired() {
        // Both values must match: an HTTP 400 status together with service code 200 in the
        // response body.
        return mStatusCode == 400
                && mCode == 200;
    }
}
