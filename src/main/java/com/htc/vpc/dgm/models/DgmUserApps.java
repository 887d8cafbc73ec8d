package com.htc.vpc.dgm.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of the apps the user owns, and the token of the next page (empty on the last).
 */
public class DgmUserApps {

    private final List<DgmUserApp> mAppItems = new ArrayList<>();
    private final String mPageToken;

    public DgmUserApps(JSONObject json) {
        JSONArray items = json == null ? null : json.optJSONArray("appItems");
        for (int i = 0; items != null && i < items.length(); i++) {
            mAppItems.add(new DgmUserApp(items.optJSONObject(i)));
        }
        mPageToken = json == null ? "" : json.optString("pageToken");
    }

    /** Never null. */
    public List<DgmUserApp> getAppItems() {
        return mAppItems;
    }

    public String getPageToken() {
        return mPageToken;
    }
}
