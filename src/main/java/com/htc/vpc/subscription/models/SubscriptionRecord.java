/*
 * Parses a user's subscription record from JSON: status, plan id, title and type, game count,
 * renew type, the next charge date, amount, currency and symbol, user ids, and the paid history.
 * Scalar fields are read first, then each paidHistory element becomes a PaidHistory in array
 * order. Every field starts with a non-null default, so a null object or absent keys give empty
 * strings, zeros and an empty list.
 */
package com.htc.vpc.subscription.models;

import com.htc.vpc.common.VpcConfigs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionRecord {
    private String mStatus = "";
    private String mPlanId = "";
    private int mNumberOfGames = 0;
    private String mGamePlanType = "";
    private long mDateNextCharge = 0L;
    /**
     * Created through VpcConfigs.getPriceInst, the same call that wraps the parsed amount in the
     * constructor.
     */
    private BigDecimal mAmountNextCharge = VpcConfigs.getPriceInst(0.0);
    private String mCurrencyNextCharge = "";
    private String mHtcId = "";
    private String mRenewType = "";
    private String mChargeSymbol = "";
    private String mPlanTitle = "";
    private String mUserSubsId = "";
    private List<PaidHistory> mPaidHistory = new ArrayList<>();


    public SubscriptionRecord(JSONObject jsonObject) {
        if (jsonObject != null) {
            mStatus = jsonObject.optString("status");
            mPlanId = jsonObject.optString("planId");
            mNumberOfGames = jsonObject.optInt("numberOfGames");
            mGamePlanType = jsonObject.optString("gamePlanType");
            mDateNextCharge = jsonObject.optLong("dateNextCharge");
            // A missing or non-numeric amount is read as 0.0 before conversion.
            mAmountNextCharge = VpcConfigs.getPriceInst(jsonObject.optDouble("amountNextCharge", 0.0));
            mCurrencyNextCharge = jsonObject.optString("currencyNextCharge");
            mHtcId = jsonObject.optString("htcId");
            mRenewType = jsonObject.optString("renewType");
            mChargeSymbol = jsonObject.optString("chargeSymbol");
            mPlanTitle = jsonObject.optString("planTitle");
            mUserSubsId = jsonObject.optString("userSubsId");

            // A missing paidHistory array leaves the history empty, and non-object elements yield
            // PaidHistory objects holding default values.
            JSONArray array = jsonObject.optJSONArray("paidHistory");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    mPaidHistory.add(new PaidHistory(array.optJSONObject(i)));
                }
            }
        }
    }

    public BigDecimal getAmountNextCharge() {
        return mAmountNextCharge;
    }

    public String getChargeSymbol() {
        return mChargeSymbol;
    }

    public String getCurrencyNextCharge() {
        return mCurrencyNextCharge;
    }

    public long getDateNextCharge() {
        return mDateNextCharge;
    }

    public String getGamePlanType() {
        return mGamePlanType;
    }

    public String getHtcId() {
        return mHtcId;
    }

    public int getNumberOfGames() {
        return mNumberOfGames;
    }

    /**
     * Returns the internal list itself, so edits by a caller change this record's history.
     */
    public List<PaidHistory> getPaidHistory() {
        return mPaidHistory;
    }

    public String getPlanId() {
        return mPlanId;
    }

    public String getPlanTitle() {
        return mPlanTitle;
    }

    public String getRenewType() {
        return mRenewType;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getUserSubsId() {
        return mUserSubsId;
    }
}
