package com.htc.vpc.cms.models;

import org.json.JSONObject;

/**
 * A video or picture of an app; a video has a poster picture ("thumbnail").
 */
public class Media {

    private final String mType;
    private final String mUrl;
    private final String mThumbnail;

    public Media(JSONObject json) {
        mType = json == null ? "" : json.optString("type");
        mUrl = json == null ? "" : json.optString("url");
        mThumbnail = json == null ? "" : json.optString("thumbnail");
    }

    public boolean isVideo() {
        return "video".equals(mType);
    }

    public String getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getThumbnail() {
        return mThumbnail;
    }
}
