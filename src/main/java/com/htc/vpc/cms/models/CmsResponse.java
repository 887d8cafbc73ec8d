package com.htc.vpc.cms.models;

import android.content.Context;

import com.htc.vpc.cms.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * An answer of the CMS: a page of contents ("contents" as a list), or a plan ("plan") with its
 * bundle contents ("contents" as {"vr": [...], "mvr": [...]}) or its product ids ("product_ids").
 */
public class CmsResponse {

    private final List<CmsContent> mContents;
    private final List<CmsContent> mBundleContents;
    private final CmsPlan mPlan;
    private final List<String> mProductIds;

    public CmsResponse(JSONObject json, Context context) {
        if (json == null) {
            json = new JSONObject();
        }
        mBundleContents = JsonUtils.toBundleVRList(json);
        // A bundle's contents are its "vr" and "mvr" apps.
        mContents = json.optJSONArray("contents") != null
                ? JsonUtils.toContentList(json, "contents", context) : new ArrayList<CmsContent>(mBundleContents);
        JSONObject plan = json.optJSONObject("plan");
        mPlan = plan == null ? null : new CmsPlan(plan);
        mProductIds = JsonUtils.toStringList(json, "product_ids");
    }

    /** Never null. */
    public List<CmsContent> getContents() {
        return mContents;
    }

    public List<CmsContent> getBundleContents() {
        return mBundleContents;
    }

    public CmsPlan getPlan() {
        return mPlan;
    }

    public List<String> getProductIds() {
        return mProductIds;
    }

    /**
     * Orders the contents as the requested app ids are (by each content's first app); contents of
     * other apps go last.
     */
    public void sortByAppIds(String[] appIds) {
        final List<String> order = Arrays.asList(appIds);
        Collections.sort(mContents, new Comparator<CmsContent>() {
            @Override
            public int compare(CmsContent a, CmsContent b) {
                return Integer.compare(rank(order, a.getAppIDs().isEmpty() ? null : a.getAppIDs().get(0)),
                        rank(order, b.getAppIDs().isEmpty() ? null : b.getAppIDs().get(0)));
            }
        });
    }

    /**
     * Orders the contents as the requested product ids are; other contents go last.
     */
    public void sortByProductIds(String[] productIds) {
        final List<String> order = Arrays.asList(productIds);
        Collections.sort(mContents, new Comparator<CmsContent>() {
            @Override
            public int compare(CmsContent a, CmsContent b) {
                return Integer.compare(rank(order, a.getID()), rank(order, b.getID()));
            }
        });
    }

    private static int rank(List<String> order, String id) {
        int i = order.indexOf(id);
        return i < 0 ? Integer.MAX_VALUE : i;
    }
}
