/*
 * Exposes the static calls a client app makes. init stores the app id in the shared Identity
 * singleton and reports through a StatusCallback whether the device passed the compatibility
 * check. Both getLicense overloads pass their arguments straight to LicenseManager and differ only
 * in which callback type receives the answer.
 */
package com.htc.viveport;

import android.content.Context;

import com.htc.viveport.internal.Identity;
import com.htc.viveport.internal.LicenseManager;
import com.htc.viveport.internal.Service;

public class Api {

    public static abstract class LicenseChecker {
        public abstract void onSuccess(long id, long expired, int duration, boolean trialflag);
        public abstract void onFailure(int major, String minor);
    }

    public interface GetLicenseCallback {
        void onGetLicense(String status, String message);
    }
    public interface StatusCallback {
        void onResult(int status, String message);
    }

    public static void init(Context context, StatusCallback callback, String appId){
        // A null or empty appId leaves any id stored earlier unchanged, because Identity.setAppId
        // ignores empty values.
        Identity.getInstance().setAppId(appId);
        // The callback runs synchronously on the caller's thread. It gets 1 only for COMPATIBLE
        // and 0 for any other outcome, always with an empty message.
        if(Service.Checker.checkCompatibility(context) == Service.Compatibility.COMPATIBLE) {
            callback.onResult(1, "");
        } else {
            callback.onResult(0, "");
        }
    }

    /**
     *  get user's viveport account license
     */
    public static void getLicense(Context context, GetLicenseCallback callback, String appId, String appKey) {
        LicenseManager.getLicense(context, callback, appId, appKey);
    }

    /**
     *  check viveport account license
     */
    public static void getLicense(Context context, LicenseChecker callback, String appId, String appKey) {
        LicenseManager.getLicense(context, callback, appId, appKey);
    }
}
