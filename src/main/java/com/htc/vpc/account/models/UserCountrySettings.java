/*
 * Parses one country's settings from a JSON object. The "c" code becomes a Locale with no
 * language, and the nested "currency" object becomes a CountryCurrency. Every other key is kept as
 * the raw string the server sent, behind a plain getter. Nothing is converted, checked or
 * combined, so callers must read each string's meaning themselves.
 */
package com.htc.vpc.account.models;

import java.util.Locale;

import org.json.JSONObject;

public class UserCountrySettings {
    /**
     * Built with an empty language and the "c" value as its country, so for "c": "TW" getCountry()
     * on this Locale returns "TW" and getLanguage() returns "".
     */
    private Locale mCountry;
    /**
     * Created whenever the input is non-null, even if "currency" is absent: optJSONObject then
     * yields null, and CountryCurrency turns that into a currency whose getters all return "".
     */
    private CountryCurrency mCurrency;
    /**
     * Each string field below holds its key's value as sent; a missing key gives an empty string,
     * not null.
     */
    private String mDrm;
    private String mFile;
    private String mFulfillment;
    private String mInstalls;
    private String mPolicy;
    private String mUpdate;
    private String mUserapps;
    private String mPayment;
    private String mOffer;
    private String mSubscription;
    private String mPrepaid;
    private String mWallet;
    private String mCms;
    private String mParse;
    private String mSocial;
    private String mGamification;
    private String mQuickPay;
    private String mPartialPay;
    private String mMarket;

    public UserCountrySettings(JSONObject json) {

        // With a null object, every field, including the Locale and the currency, stays null, and
        // so does each getter's result, so callers that may pass null must check getCountry() and
        // getCurrency() before using them.
        if (json != null) {

            // Country
            mCountry = new Locale("", json.optString("c"));

            // Currency
            mCurrency = new CountryCurrency(json.optJSONObject("currency"));

            // drm
            mDrm = json.optString("drm");

            // file
            mFile = json.optString("file");

            // fulfillment
            mFulfillment = json.optString("fulfillment");

            // installs
            mInstalls = json.optString("installs");

            // policy
            mPolicy = json.optString("policy");

            // update
            mUpdate = json.optString("update");

            // userapps
            mUserapps = json.optString("userapps");

            // payment
            mPayment = json.optString("payment");

            // offer
            mOffer = json.optString("offer");

            // subscription
            mSubscription = json.optString("subscription");

            // prepaid
            mPrepaid = json.optString("prepaid");

            // quickpay
            mQuickPay = json.optString("quickpay");

            // partialpay
            mPartialPay = json.optString("partialpay");

            // wallet
            mWallet = json.optString("wallet");

            // CMS
            mCms = json.optString("cms");

            // Parse
            mParse = json.optString("parse");

            // Social
            mSocial = json.optString("social");

            // Gamification
            mGamification = json.optString("gamification");
            
            // Market
            mMarket = json.optString("market");
        }
    }

    public Locale getCountry() {
        return mCountry;
    }

    public CountryCurrency getCurrency() {
        return mCurrency;
    }

    public String getDrm() {
        return mDrm;
    }

    public String getFile() {
        return mFile;
    }

    public String getFulfillment() {
        return mFulfillment;
    }

    public String getInstalls() {
        return mInstalls;
    }

    public String getOffer() {
        return mOffer;
    }

    public String getPayment() {
        return mPayment;
    }

    public String getPolicy() {
        return mPolicy;
    }

    public String getPrepaid() {
        return mPrepaid;
    }

    public String getSubscription() {
        return mSubscription;
    }

    public String getUpdate() {
        return mUpdate;
    }

    public String getUserapps() {
        return mUserapps;
    }

    public String getWallet() {
        return mWallet;
    }

    public String getCms() {
        return mCms;
    }

    public String getParse() {
        return mParse;
    }

    public String getSocial() {
        return mSocial;
    }

    public String getQuickPay() {
        return mQuickPay;
    }

    public String getPartialPay() {
        return mPartialPay;
    }

	public String getMarket() {
		return mMarket;
	}
	
	public String getGamification(){
		return mGamification;
	}
}
