/*
 * Gson-mapped request and response holders for a real-name phone registration and its code
 * verification. RegisterData and VerifyData are request bodies; RegisterResponse and
 * VerifyResponse hold the replies. Both token fields use the same JSON key.
 */
package com.htc.lib1.cs.account.restobj;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

/**
 * A class collection of real-name register REST object. </br>
 * Contains 4 classes, included {@link RegisterData}, {@link RegisterResponse}, {@link VerifyData}, and {@link VerifyResponse}.
 */
public class RealNameRegister {

    /**
     * @hide
     */
    public static class RegisterData {
        @SerializedName("countryDialInCode")
        public String countryDialInCode;
        @SerializedName("phoneNumber")
        public String phoneNumber;
        @SerializedName("locale")
        public String locale;
    }

    /**
     * @hide
     */
    public static class RegisterResponse extends RestObject {
        @SerializedName("token")
        public String token;
        @SerializedName("expiresIn")
        public String expiresIn;

        /**
         * Gson fills fields directly, so this check runs after parsing.
         */
        @Override
        public boolean isValid() {
            // Both fields must be non-null and non-empty, since TextUtils.isEmpty counts null as
            // empty; a reply with only a token is invalid.
            return (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expiresIn));
        }
    }

    /**
     * @hide
     */
    public static class VerifyData {
        @SerializedName("code")
        public String code;
        @SerializedName("token")
        public String token;
    }

    /**
     * @hide
     */
    public static class VerifyResponse {
        /**
         * The -1 default remains when the reply has no "code" key, because Gson builds this class
         * through its no-argument constructor.
         */
        @SerializedName("code")
        public int code = -1;
        @SerializedName("msg")
        public String msg;
        @SerializedName("accountId")
        public String accountId;
        @SerializedName("verifyTime")
        public String verifyTime;
    }
}
