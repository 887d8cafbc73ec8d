/*
 * Parses a purchasable subscription plan from JSON and exposes it as order data through
 * IOrderData. The constructor reads the scalar plan fields, then builds candidate sections and
 * prices from their arrays, delegating to CandidateSection and SubscriptionPrice. Through the
 * interface it reports the Subscription order type, with the plan title as top title and the plan
 * id as id. Nothing changes after construction.
 */
package com.htc.vpc.subscription.models;

import com.htc.vpc.cms.models.IOrderData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionPlan implements IOrderData {
    private String mXsollaId = "";
    private String mPlanId = "";
    private String mPlanTitle = "";
    private String mDescription = "";
    private String mPhotoURL = "";
    private String mGamePlanType = "";
    private int mNumberOfGames = 0;
    private String mRenewType = "";
    private int mPeriod = 0;
    private int mChooseGameGraceDay = 0;
    private String mCountry = "";
    private long mStartDate = 0L;
    private long mEndDate = 0L;
    private List<CandidateSection> mCandidateSections = new ArrayList<>();
    private List<SubscriptionPrice> mPrices = new ArrayList<>();

    /**
     * Every field has a non-null default, so a null object gives a plan with empty strings, zeros
     * and empty lists. Missing keys in a present object read the same way.
     */
    public SubscriptionPlan(JSONObject jsonObject) {
        if (jsonObject != null) {
            mXsollaId = jsonObject.optString("xsollaId");
            mPlanId = jsonObject.optString("planId");
            mPlanTitle = jsonObject.optString("planTitle");
            mDescription = jsonObject.optString("description");
            mPhotoURL = jsonObject.optString("photoURL");
            mGamePlanType = jsonObject.optString("gamePlanType");
            mNumberOfGames = jsonObject.optInt("numberOfGames");
            mRenewType= jsonObject.optString("renewType");
            mPeriod = jsonObject.optInt("period");
            mChooseGameGraceDay = jsonObject.optInt("chooseGameGraceDay");
            mCountry = jsonObject.optString("country");
            mStartDate = jsonObject.optLong("startDate");
            mEndDate = jsonObject.optLong("endDate");

            // Missing arrays leave the lists empty. Elements are kept in array order, and
            // non-object elements become default CandidateSection or SubscriptionPrice instances.
            JSONArray sectionsArray = jsonObject.optJSONArray("candidateSections");
            if (sectionsArray != null) {
                for (int i = 0; i < sectionsArray.length(); i++) {
                    mCandidateSections.add(new CandidateSection(sectionsArray.optJSONObject(i)));
                }
            }
            JSONArray priceArray = jsonObject.optJSONArray("prices");
            if (priceArray != null) {
                for (int i = 0; i < priceArray.length(); i++) {
                    mPrices.add(new SubscriptionPrice(priceArray.optJSONObject(i)));
                }
            }
        }
    }

    public List<CandidateSection> getCandidateSections() {
        return mCandidateSections;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getEndDate() {
        return mEndDate;
    }

    public String getGamePlanType() {
        return mGamePlanType;
    }

    public int getNumberOfGames() {
        return mNumberOfGames;
    }

    public int getPeriod() {
        return mPeriod;
    }

    public int getChooseGameGraceDay() {
        return mChooseGameGraceDay;
    }

    public String getPhotoURL() {
        return mPhotoURL;
    }

    public String getPlanId() {
        return mPlanId;
    }

    public String getPlanTitle() {
        return mPlanTitle;
    }

    /**
     * Returns the internal list, not a copy, so callers share it with this plan.
     */
    public List<SubscriptionPrice> getPrices() {
        return mPrices;
    }

    public String getRenewType() {
        return mRenewType;
    }

    public long getStartDate() {
        return mStartDate;
    }

    public String getXsollaId() {
        return mXsollaId;
    }

    @Override
    public OrderDataType getDataType() {
        return OrderDataType.Subscription;
    }

    @Override
    public String getTopTitle() {
        // Returns the same value as getPlanTitle.
        return mPlanTitle;
    }

    @Override
    public String getId() {
        // Goes through getPlanId, so a plan parsed without a planId key yields an empty string
        // here.
        return getPlanId();
    }
}
