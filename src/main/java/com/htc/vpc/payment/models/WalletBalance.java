/*
 * Holds a wallet balance parsed from JSON, and lets it travel between Android components as a
 * Parcelable. Both constructors fill the same two fields.
 */
package com.htc.vpc.payment.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The user's wallet balance in points, and the wallet's currency. Built from null it is 0.
 */
public class WalletBalance implements Parcelable {

    private final double mBalance;
    private final String mCurrency;

    public WalletBalance(JSONObject json) {
        // optDouble also falls back to 0 when "balance" is present but can't be read as a number.
        mBalance = json == null ? 0 : json.optDouble("balance", 0);
        mCurrency = json == null ? "" : json.optString("currency");
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them: the balance first, then
     * the currency.
     */
    private WalletBalance(Parcel in) {
        mBalance = in.readDouble();
        mCurrency = in.readString();
    }

    public double getBalance() {
        return mBalance;
    }

    public String getCurrency() {
        return mCurrency;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order without changing the parcel constructor would mix up the values on
        // the receiving side.
        dest.writeDouble(mBalance);
        dest.writeString(mCurrency);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WalletBalance> CREATOR = new Creator<WalletBalance>() {
        @Override
        public WalletBalance createFromParcel(Parcel in) {
            return new WalletBalance(in);
        }

        @Override
        public WalletBalance[] newArray(int size) {
            return new WalletBalance[size];
        }
    };
}
