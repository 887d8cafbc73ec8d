/*
 * Reads an image link, a provider and a pixel width and height from a JSON object into read-only
 * fields.
 */
package com.htc.vpc.account.models;

import org.json.JSONObject;

public class ProfilePicture {
    private String mImageHref;
    private String mProvider;
    private int mWidth;
    private int mHeight;

    /**
     * A null object leaves both strings null and both sizes 0; a missing key gives an empty string
     * or 0 instead.
     */
    public ProfilePicture(JSONObject json) {

        if (json != null) {
            mImageHref = json.optString("imageHref");

            mProvider = json.optString("provider");

            mWidth = json.optInt("width");

            mHeight = json.optInt("height");
        }
    }

    public int getHeight() {
        return mHeight;
    }

    public String getImageHref() {
        return mImageHref;
    }

    public String getProvider() {
        return mProvider;
    }

    public int getWidth() {
        return mWidth;
    }
}
