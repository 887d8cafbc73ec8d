/*
 * Holds one update entry, copying its fields out of a JSON object once, in the constructor.
 */
package com.htc.vpc.updateservice.models;

import org.json.JSONObject;

public class UpdateInfo {
    private JSONObject mMap = null;

    private int mVersionId = 0;
    private int mLatestAddedTime = 0;
    private String mAppId = null;
    private String mFilesUrl = null;
    private String mAction = null;

    /**
     * Needs a non-null object; a missing key yields an empty string from optString or 0 from
     * optInt, so none of the getters returns a null string.
     */
    public UpdateInfo(JSONObject jsonObject) {
        mMap = jsonObject;

        mAppId = mMap.optString("appId");
        mFilesUrl = mMap.optString("filesUrl");
        mAction = mMap.optString("action");
        mVersionId = mMap.optInt("versionId");
        mLatestAddedTime = mMap.optInt("latestAddedTime");
    }

    public String getAppId() {
        return mAppId;
    }

    public String getFilesUrl() { return mFilesUrl; }

    public String getAction() {
        return mAction;
    }

    public int getVersionId() {
        return mVersionId;
    }

    public int getLatestAddedTime() {
        return mLatestAddedTime;
    }

}
