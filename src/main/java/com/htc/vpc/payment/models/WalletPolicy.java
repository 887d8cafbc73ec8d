package com.htc.vpc.payment.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.vpc.common.VpcConfigs;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * The wallet's deposit limits: points that may still be bought today, the daily and the balance
 * ceilings, and how many points make one unit of currency. A limit the reply lacks (or a policy
 * built from null) is 0, so nothing can be bought; the factor defaults to 1.
 */
public class WalletPolicy implements Parcelable {

    private final BigDecimal mRestToday;
    private final BigDecimal mMaxPointsPerDay;
    private final BigDecimal mMaxPointsBalance;
    private final BigDecimal mVcoinFactor;

    public WalletPolicy(JSONObject json) {
        mRestToday = VpcConfigs.getPriceInst(json == null ? "0" : json.optString("restToday", "0"));
        mMaxPointsPerDay = VpcConfigs.getPriceInst(json == null ? "0" : json.optString("maxPointsPerDay", "0"));
        mMaxPointsBalance = VpcConfigs.getPriceInst(json == null ? "0" : json.optString("maxPointsBalance", "0"));
        mVcoinFactor = VpcConfigs.getPriceInst(json == null ? "1" : json.optString("vcoinFactor", "1"));
    }

    protected WalletPolicy(Parcel in) {
        mRestToday = new BigDecimal(in.readString());
        mMaxPointsPerDay = new BigDecimal(in.readString());
        mMaxPointsBalance = new BigDecimal(in.readString());
        mVcoinFactor = new BigDecimal(in.readString());
    }

    /** Points that may still be bought today. */
    public BigDecimal getRestToday() {
        return mRestToday;
    }

    public BigDecimal getMaxPointsPerDay() {
        return mMaxPointsPerDay;
    }

    public BigDecimal getMaxPointsBalance() {
        return mMaxPointsBalance;
    }

    public BigDecimal getVcoinFactor() {
        return mVcoinFactor;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRestToday.toPlainString());
        dest.writeString(mMaxPointsPerDay.toPlainString());
        dest.writeString(mMaxPointsBalance.toPlainString());
        dest.writeString(mVcoinFactor.toPlainString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WalletPolicy> CREATOR = new Creator<WalletPolicy>() {
        @Override
        public WalletPolicy createFromParcel(Parcel in) {
            return new WalletPolicy(in);
        }

        @Override
        public WalletPolicy[] newArray(int size) {
            return new WalletPolicy[size];
        }
    };
}
