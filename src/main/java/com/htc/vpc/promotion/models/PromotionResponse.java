/*
 * Collects the JSON "results" array into AppCollection objects in order, skipping elements that
 * are not objects.
 */
package com.htc.vpc.promotion.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The promotion service's banners or collections ("results").
 */
public class PromotionResponse {

    private final List<AppCollection> mResults = new ArrayList<>();

    public PromotionResponse(JSONObject json) {
        JSONArray results = json == null ? null : json.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            // The check is needed because AppCollection's JSON constructor reads the object
            // without testing it for null.
            if (results.optJSONObject(i) != null) {
                mResults.add(new AppCollection(results.optJSONObject(i)));
            }
        }
    }

    public List<AppCollection> getResults() {
        return mResults;
    }
}
