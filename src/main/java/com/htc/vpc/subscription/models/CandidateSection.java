/*
 * Groups candidate apps under a tag, together with a count of must apps, parsed from JSON.
 * SubscriptionPlan and SubscriptionAppRecord both build lists of these from their
 * candidateSections arrays.
 */
package com.htc.vpc.subscription.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CandidateSection {
    private String mTag = "";
    private int mNumberOfMustApps = 0;
    private List<CandidateApp> mCandidateApps = new ArrayList<>();

    public CandidateSection(JSONObject jsonObject) {
        if (jsonObject != null) {
            mTag = jsonObject.optString("tag");
            mNumberOfMustApps = jsonObject.optInt("numberOfMustApps");
            // A missing or non-array candidateApps leaves the list empty rather than null.
            // Elements are parsed in array order, and non-object elements become default
            // CandidateApp instances.
            JSONArray appArray = jsonObject.optJSONArray("candidateApps");
            if (appArray != null) {
                for (int i = 0; i < appArray.length(); i++) {
                    mCandidateApps.add(new CandidateApp(appArray.optJSONObject(i)));
                }
            }
        }
    }

    /**
     * Returns the internal list itself, so any change the caller makes shows up in this section.
     */
    public List<CandidateApp> getCandidateApps() {
        return mCandidateApps;
    }

    public int getNumberOfMustApps() {
        return mNumberOfMustApps;
    }

    public String getTag() {
        return mTag;
    }
}
