/*
 * Parses a user's subscription app state from one JSON object: plan id and type, game count,
 * start, expiry and deselect end dates, a status message, and three nested lists. Candidate
 * sections, chosen apps and auto-renew games are each built element by element from their own
 * arrays, delegating to CandidateSection, ChosenApp and AutorenewApp. All values are set only in
 * the constructor, and the getters return the stored fields, the lists by reference.
 */
package com.htc.vpc.subscription.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionAppRecord {
    private long mAppStartDate = 0;
    private long mAppExpiredDate = 0;
    private List<CandidateSection> mCandidateSections = new ArrayList<>();
    private int mNumberOfGames = 0;
    private String mGamePlanType = "";
    private List<ChosenApp> mChosenApps = new ArrayList<>();
    private List<AutorenewApp> mAutorenewApps = new ArrayList<>();
    /**
     * Left null, not empty, when the object is null or has no planId key, so callers must
     * null-check it.
     */
    private String mPlanId;
    private long mDeSelectEndDate = 0;
    /**
     * Null only when the object itself is null; a missing key in a present object yields an empty
     * string.
     */
    private String mStatusMessage;

    public SubscriptionAppRecord(JSONObject jsonObject) {
        if (jsonObject != null) {
            mNumberOfGames = jsonObject.optInt("numberOfGames");
            mGamePlanType = jsonObject.optString("gamePlanType");
            mAppStartDate = jsonObject.optLong("appStartDate");
            mAppExpiredDate = jsonObject.optLong("appExpiredDate");

            // Each of the three arrays is optional, and a missing one leaves its list empty rather
            // than null.
            JSONArray sectionsArray = jsonObject.optJSONArray("candidateSections");
            if (sectionsArray != null) {
                for (int i = 0; i < sectionsArray.length(); i++) {
                    mCandidateSections.add(new CandidateSection(sectionsArray.optJSONObject(i)));
                }
            }
            JSONArray chosenAppArray = jsonObject.optJSONArray("chosenApps");
            if (chosenAppArray != null) {
                for (int i = 0; i < chosenAppArray.length(); i++) {
                    mChosenApps.add(new ChosenApp(chosenAppArray.optJSONObject(i)));
                }
            }
            // The JSON key here is autoRenewGames, while the list and its getter are named for
            // auto-renew apps.
            JSONArray autorenewAppArray = jsonObject.optJSONArray("autoRenewGames");
            if (autorenewAppArray != null) {
                for (int i = 0; i < autorenewAppArray.length(); i++) {
                    mAutorenewApps.add(new AutorenewApp(autorenewAppArray.optJSONObject(i)));
                }
            }
            mDeSelectEndDate = jsonObject.optLong("deSelectEndDate");
            // The null fallback lets a missing planId be told apart from an empty one, unlike the
            // other string fields here, which read as empty strings.
            mPlanId = jsonObject.optString("planId", null);
            mStatusMessage = jsonObject.optString("statusMessage");
        }
    }

    public long getAppStartDate() {
        return mAppStartDate;
    }

    public long getAppExpiredDate() {
        return mAppExpiredDate;
    }

    public List<CandidateSection> getCandidateSections() {
        return mCandidateSections;
    }

    public List<ChosenApp> getChosenApps() {
        return mChosenApps;
    }

    public String getGamePlanType() {
        return mGamePlanType;
    }

    public int getNumberOfGames() {
        return mNumberOfGames;
    }

    public List<AutorenewApp> getAutorenewApps() {
        return mAutorenewApps;
    }

    public String getPlanId() {
        return mPlanId;
    }

    public long getDeSelectEndDate() {
        return mDeSelectEndDate;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }
}
