/*
 * A mutable app reference holding app, product and developer ids that can serialize itself to
 * JSON. Unlike the parsed models in this package, it is built from values or setters rather than
 * from a JSON object.
 */
package com.htc.vpc.subscription.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WishApp {
    private static final String TAG = WishApp.class.getSimpleName();
    private String mAppId = "";
    private String mProductId = "";
    private String mDeveloperId = "";

    public WishApp() {
    }

    public WishApp(String appId, String productId, String developerId) {
        this.mAppId = appId;
        this.mDeveloperId = developerId;
        this.mProductId = productId;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    public String getDeveloperId() {
        return mDeveloperId;
    }

    public void setDeveloperId(String developerId) {
        this.mDeveloperId = developerId;
    }

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }

    /**
     * Writes the three ids under appId, productId and developerId. A field set to null is left
     * out, because org.json's put removes the key when given a null value.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appId", getAppId());
        json.put("productId", getProductId());
        json.put("developerId", getDeveloperId());
        return json;
    }

    @Override
    public String toString() {
        String result;
        // Any JSONException from getJson is logged at debug level, and the result falls back to
        // Object.toString.
        try {
            result = getJson().toString();
        } catch (JSONException e) {
            Log.d(TAG, "[toString] Failed to json String", e);
            result = super.toString();
        }

        return result;
    }
}
