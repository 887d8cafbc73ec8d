/*
 * Turns the callback-based LicenseChecker into a polled status: checkAccess starts a check, and
 * callers read getResult until it leaves CHECK_IN_PROGRESS. The inner callback writes
 * ALLOW_LICENSED, a negative deny code or a positive error code into mResult under mResultLock,
 * which is the same lock getResult reads under. onDestroy resets the status to UNKNOWN and
 * releases the checker.
 */
package com.htc.store.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseCheckerPolling {

    private static final String TAG = "LicenseCheckerPolling";
    /**
     * All status values share one int. Allowed and in-progress are large negatives, deny codes run
     * from -1 to -6, and errors are positive, so none of them collides with UNKNOWN at 0.
     */
    public static final int CHECK_IN_PROGRESS = -888;
    public static final int UNKNOWN = 0;
    public static final int DENY_NOT_SIGN_IN = -3;
    public static final int ALLOW_LICENSED = -999;
    public static final int DENY_NOT_LICENSED = -1;
    public static final int DENY_RETRY  = -2;
    public static final int DENY_LICENSE_EXPIRED = -5;
    public static final int DENY_EXCEED_MAX_DEVICES = -6;
    public static final int DENY_NO_SERVICE = -4;
    public static final int ERROR_INVALID_PUBLIC_KEY = 5;
    public static final int ERROR_MISSING_PERMISSION = 6;
    public static final int ERROR_INVALID_APP_ID = 307;

    private int mResult=UNKNOWN;
    private Object mResultLock = new Object();

    private LicenseChecker mChecker;
    private MyLicenseCheckerCallback mLicenseCheckerCallback;
    public LicenseCheckerPolling(Context ctx, String appId, String encodedPublicKey) {
        Log.d(TAG,"create LicenseCheckerPolling");
        mLicenseCheckerCallback  = new MyLicenseCheckerCallback(this);
        mChecker = new LicenseChecker(ctx, appId, encodedPublicKey);
    }

    public void checkAccess() {
        Log.d(TAG,"checkAccess");
        // Only a check in progress is skipped; any finished result, ALLOW_LICENSED included, lets
        // a new check start.
        if(getResult()==CHECK_IN_PROGRESS){
            Log.d(TAG,  "Ignore CheckLicense() because it is in progress!");
        }
        else
        {
            // The status is set before the request, so a callback that arrives during checkAccess
            // is not overwritten by it.
            setResult(CHECK_IN_PROGRESS);
            mChecker.checkAccess(mLicenseCheckerCallback);
        }
    }

    public void onDestroy()
    {
        Log.d(TAG,"onDestroy");
        setResult(UNKNOWN);
        mChecker.onDestroy();
    }
    public int getResult()
    {
        synchronized (mResultLock)
        {
            return mResult;
        }
    }
    private void setResult(int result)
    {
        synchronized (mResultLock)
        {
            mResult = result;
        }
    }

    /**
     * Maps each outcome straight onto the shared status: allow becomes ALLOW_LICENSED, and deny
     * and error codes are stored unchanged.
     */
    private  class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        private LicenseCheckerPolling mChecker;
        public MyLicenseCheckerCallback(LicenseCheckerPolling checker) {
            mChecker = checker;
        }
        public void allow() {
            mChecker.setResult(ALLOW_LICENSED);
        }
        public void deny(int deny_code) {
            mChecker.setResult(deny_code);
        }

        public void applicationError(int error_code) {
            mChecker.setResult(error_code);
        }
    }
    public void clearCache(){
        Log.d(TAG,"clearCache");
        mChecker.clearCache();
    }
}
