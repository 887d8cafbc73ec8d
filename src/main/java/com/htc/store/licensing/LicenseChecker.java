/*
 * Runs the same license check against two services, identified by the package names com.htc.vpc
 * and com.htc.vpc.odm, and merges their answers into one result for the caller. checkAccess wraps
 * the caller's callback in a BothCheckerCallback that both checkers share. onDestroy and
 * clearCache forward to both checkers.
 */
package com.htc.store.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {
    private static final String TAG = "LicenseChecker";

    private _LicenseChecker mCheckerVpc;
    private _LicenseChecker mCheckerOdm;

    public LicenseChecker(Context ctx,String appId, String encodedPublicKey) {
        Log.w(TAG, "LicenseChecker");
        mCheckerVpc = new _LicenseChecker(ctx,
                "com.htc.vpc" ,
                appId, encodedPublicKey);
        mCheckerOdm = new _LicenseChecker(ctx,
                "com.htc.vpc.odm" ,
                appId, encodedPublicKey);
    }

    public synchronized void onDestroy()
    {
        Log.w(TAG, "onDestroy");
        mCheckerVpc.onDestroy();
        mCheckerOdm.onDestroy();
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        // One shared wrapper per call lets it see both answers, and a new wrapper for each call
        // keeps the results of separate checks apart.
        LicenseCheckerCallback cb = new BothCheckerCallback(callback);
        Log.w(TAG, "checkAccess 0");
        mCheckerVpc.checkAccess(cb);
        Log.w(TAG, "checkAccess 1");
        mCheckerOdm.checkAccess(cb);
    }

    public void clearCache(){
        Log.w(TAG, "clearCache");
        mCheckerVpc.clearCache();
        mCheckerOdm.clearCache();
    }

    /**
     * Delivers at most one result. The first allow or applicationError is forwarded at once, while
     * the first deny is only stored until the second answer arrives. An allow from either checker
     * therefore wins over a deny, and once a result is forwarded, later answers are dropped.
     */
    private class BothCheckerCallback implements LicenseCheckerCallback{
        int mDenyCode;

        LicenseCheckerCallback mCallback;
        public BothCheckerCallback(LicenseCheckerCallback cb) {
            mDenyCode = 0;
            mCallback = cb;
        }
        @Override
        public synchronized void deny(int deny_code) {
            if (mCallback!=null) {
                if (mDenyCode == 0)
                    mDenyCode=deny_code;
                else {
                    {
                        int _ret = deny_code;
                        //                       prioity    -1    -2    -3    -4   -5    -6
                        final int[] priority =  {999,      3,    0,    4,    5,    2,    1};
                        int ret = -deny_code;
                        if(priority[ret]<priority[-mDenyCode])
                            _ret = deny_code;
                        else
                            _ret = mDenyCode;
                        Log.d(TAG,"Deny: "+ mDenyCode +" & "+ deny_code +" =>"+_ret);
                        mCallback.deny(_ret);
                        mCallback = null;
                    }
                }
            }
        }

        @Override
        public synchronized void allow() {
            if (mCallback!=null) {
                Log.d(TAG,"allow "+mDenyCode);
                mCallback.allow();
                mCallback = null;
            }
        }

        @Override
        public synchronized void applicationError(int error_code) {
            if (mCallback!=null) {
                Log.d(TAG,"applicationError "+mDenyCode+" & "+ error_code);
                mCallback.applicationError(error_code);
                mCallback = null;
            }
        }
    }
}
