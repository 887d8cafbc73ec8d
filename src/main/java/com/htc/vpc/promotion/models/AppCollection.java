package com.htc.vpc.promotion.models;

import com.htc.vpc.cms.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A hero banner (its image and where it leads: "http..." or "/plans|apps|mapps|subscriptions/id")
 * or a collection of products under a key.
 */
public class AppCollection {

    private final String mKey;
    private final String mImage;
    private final String mLink;
    private final List<String> mAppList;

    /** A banner showing only a picture. */
    public AppCollection(String imageUrl) {
        mKey = "";
        mImage = imageUrl;
        mLink = "";
        mAppList = new ArrayList<>();
    }

    public AppCollection(JSONObject json) {
        mKey = json.optString("key");
        mImage = json.optString("image");
        mLink = json.optString("link");
        mAppList = JsonUtils.toStringList(json, "appList");
    }

    public String getKey() {
        return mKey;
    }

    public String getImage() {
        return mImage;
    }

    public String getLink() {
        return mLink;
    }

    /** Product ids. */
    public List<String> getAppList() {
        return mAppList;
    }
}
