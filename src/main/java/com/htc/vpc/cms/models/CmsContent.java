/*
 * Parses one CMS product into a content that also serves as an order-history item. The constructor
 * fills titles, descriptions, offers and apps from JSON, with a null object treated as empty. Its
 * app-id list falls back to the ids of the parsed apps. The first title and the id are exposed
 * through IOrderData.
 */
package com.htc.vpc.cms.models;

import com.htc.vpc.cms.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A store product: one or more apps with their titles, descriptions and offers. Type 0 is a PC
 * headset product, 1 a mobile VR one. Two contents are equal when their ids are.
 */
public class CmsContent implements IOrderData {

    private final String mId;
    private final int mType;
    private final List<String> mTitle;
    private final List<String> mDesc;
    private final List<String> mOfferId;
    private final List<String> mAppIds;
    private final List<App> mApps;
    /**
     * Starts false, and setIsAutoRenew can only turn it on.
     */
    private boolean mAutoRenew;

    public CmsContent(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        mId = json.optString("id");
        mType = json.optInt("type");
        mTitle = JsonUtils.toStringList(json, "title");
        mDesc = JsonUtils.toStringList(json, "desc");
        mOfferId = JsonUtils.toStringList(json, "offer_id");
        mApps = JsonUtils.toAppList(json, "apps");
        // When "app_ids" is missing or empty, the ids are taken from the parsed apps in order. For
        // example, apps A and B with no "app_ids" give [A, B].
        List<String> appIds = JsonUtils.toStringList(json, "app_ids");
        if (appIds.isEmpty()) {
            appIds = new ArrayList<>();
            for (App app : mApps) {
                appIds.add(app.getID());
            }
        }
        mAppIds = appIds;
    }

    public String getID() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public List<String> getTitle() {
        return mTitle;
    }

    public List<String> getDesc() {
        return mDesc;
    }

    public List<String> getOfferID() {
        return mOfferId;
    }

    public List<String> getAppIDs() {
        return mAppIds;
    }

    public List<App> getApps() {
        return mApps;
    }

    /** Marks the content as renewed by a subscription. */
    public void setIsAutoRenew() {
        mAutoRenew = true;
    }

    @Override
    public OrderDataType getDataType() {
        return OrderDataType.CmsContent;
    }

    @Override
    public String getTopTitle() {
        // An empty title list gives "" rather than throwing on get(0).
        return mTitle.isEmpty() ? "" : mTitle.get(0);
    }

    @Override
    public String getId() {
        return getID();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CmsContent && mId.equals(((CmsContent) o).mId);
    }

    /**
     * Uses the same id as equals, so hash sets and maps treat contents with equal ids as one.
     */
    @Override
    public int hashCode() {
        return mId.hashCode();
    }
}
