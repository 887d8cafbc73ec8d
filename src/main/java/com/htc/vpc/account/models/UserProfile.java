/*
 * Parses a user account profile from a JSON object into fields read through plain getters. These
 * cover identity and contact strings, a creation time as a long, two boolean flags, and three
 * ProfilePicture objects for the default, custom and social pictures. Values are kept as sent,
 * with no check or conversion beyond the JSON type each opt call asks for.
 */
package com.htc.vpc.account.models;

import org.json.JSONObject;

public class UserProfile {

    private String mAccountProvider, mContactEmailAddress, mCountry;
    /**
     * Read with optLong, so a missing or non-numeric value gives 0.
     */
    private long mCreateTime;
    private String mAccountEmail, mFirstName, mGender, mId;
    /**
     * optBoolean gives false for a missing key, so false here cannot be told apart from an absent
     * value; the same holds for mSendEmailAboutProduct.
     */
    private boolean mIsVerified;
    private String mLanguageCode, mLastName, mRegionId;
    private boolean mSendEmailAboutProduct;
    /**
     * mSecondEmails is read with optString, so if the server sends an array or object it arrives
     * as that value's JSON text, not as a list.
     */
    private String mBirthday, mSecondEmails, mAccountStatus;
    /**
     * All three are created whenever the input is non-null. A missing picture key gives a
     * ProfilePicture built from null, whose strings are null and sizes 0, so these getters return
     * an object, but its getImageHref() may be null.
     */
    private ProfilePicture mProfilePicture, mCustomProfilePicture, mSocialProfilePicture;

    public UserProfile(JSONObject json) {

        // A null object leaves every reference field null, the create time 0 and both flags false.
        if (json != null) {
            // accountProvider
            mAccountProvider = json.optString("accountProvider");

            // contactEmailAddress
            mContactEmailAddress = json.optString("contactEmailAddress");

            // countryCode
            mCountry = json.optString("countryCode");

            // createTime
            mCreateTime = json.optLong("createTime");

            // accountEmail
            mAccountEmail = json.optString("accountEmail");

            // firstName
            mFirstName = json.optString("firstName");

            // gender
            mGender = json.optString("gender");

            // id
            mId = json.optString("id");

            // isVerified
            mIsVerified = json.optBoolean("isVerified");

            // languageCode
            mLanguageCode = json.optString("languageCode");

            // lastName
            mLastName = json.optString("lastName");

            // RegionId
            mRegionId = json.optString("regionId");

            // sendEmailAboutProducts
            mSendEmailAboutProduct = json.optBoolean("sendEmailAboutProducts");

            // birthday
            mBirthday = json.optString("birthday");

            // accountStatus
            mAccountStatus = json.optString("accountStatus");

            // secondEmails
            mSecondEmails = json.optString("secondEmails");

            //profilePicture
            mProfilePicture = new ProfilePicture(json.optJSONObject("profilePicture"));

            //customProfilePicture
            mCustomProfilePicture = new ProfilePicture(json.optJSONObject("customProfilePicture"));

            //socialProfilePicture
            mSocialProfilePicture = new ProfilePicture(json.optJSONObject("socialProfilePicture"));
        }
    }

    public String getAccountEmail() {
        return mAccountEmail;
    }

    public String getAccountProvider() {
        return mAccountProvider;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public String getContactEmailAddress() {
        return mContactEmailAddress;
    }

    public String getCountry() {
        return mCountry;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getGender() {
        return mGender;
    }

    public String getId() {
        return mId;
    }

    public boolean isIsVerified() {
        return mIsVerified;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public String getLastName() {
        return mLastName;
    }

    public ProfilePicture getProfilePicture() {
        return mProfilePicture;
    }

    public String getRegionId() {
        return mRegionId;
    }

    public boolean isSendEmailAboutProduct() {
        return mSendEmailAboutProduct;
    }

    public String getAccountStatus() {
        return mAccountStatus;
    }

    public String getSecondEmails() {
        return mSecondEmails;
    }

    public ProfilePicture getSocialProfilePicture() {
        return mSocialProfilePicture;
    }

    public ProfilePicture getCustomProfilePicture() {
        return mCustomProfilePicture;
    }
}
