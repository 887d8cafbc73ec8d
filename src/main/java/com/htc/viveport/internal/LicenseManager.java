package com.htc.viveport.internal;

import android.content.Context;

import com.htc.store.licensing.LicenseChecker;
import com.htc.store.licensing.LicenseCheckerCallback;
import com.htc.viveport.Api;

/**
 * The SDK's licence check: the store's licensing client, with appKey as the app's public key. The
 * GetLicenseCallback hears "allow", or "deny" or "error" with the code as the message.
 */
public class LicenseManager {

    public static void getLicense(Context context, final Api.GetLicenseCallback callback, String appId, String appKey) {
        Identity.getInstance().setAppId(appId).setAppKey(appKey);
        new LicenseChecker(context, appId, appKey).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow() {
                callback.onGetLicense("allow", "");
            }

            @Override
            public void deny(int reason) {
                callback.onGetLicense("deny", String.valueOf(reason));
            }

            @Override
            public void applicationError(int errorCode) {
                callback.onGetLicense("error", String.valueOf(errorCode));
            }
        });
    }

    /**
     * An allowed licence carries no details through the checker, so onSuccess tells only that it
     * holds; a deny or an error is onFailure with its code.
     */
    public static void getLicense(Context context, final Api.LicenseChecker callback, String appId, String appKey) {
        Identity.getInstance().setAppId(appId).setAppKey(appKey);
        new LicenseChecker(context, appId, appKey).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow() {
                callback.onSuccess(0, 0, 0, false);
            }

            @Override
            public void deny(int reason) {
                callback.onFailure(reason, "deny");
            }

            @Override
            public void applicationError(int errorCode) {
                callback.onFailure(errorCode, "error");
            }
        });
    }
}
