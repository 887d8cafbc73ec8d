/*
 * Started by LauncherUtil.startApp, it reads the launcher's package and class from the Package and
 * Class extras and runs a tilt gesture listener that brings that activity back. Each valid start
 * replaces any earlier listener, and destroying the service releases the current one.
 */
package com.htc.mobilevr.support;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class VRMonitorService extends Service {

    private final String TAG = getClass().getSimpleName();

    private String homePackage = null;
    private String homeClass = null;

    private VRGestureListener mListener = null;

    public VRMonitorService() { }

    @Override
    public IBinder onBind(Intent intent) { 
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { 
        // A null intent, as delivered on a sticky restart, does nothing and asks not to be
        // restarted.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        
        Bundle b = intent.getExtras(); 
        if (b == null) {
            Log.w(TAG, "Bundle is null!"); 
        }
        else {
            homePackage = (String) b.get("Package"); 
            Log.d(TAG, "Package = " + homePackage);
            homeClass = (String)b.get("Class"); 
            Log.d(TAG, "Package = " + homeClass);
        }

        // With a null bundle the fields keep their values from an earlier start, so the old target
        // can still be used here.
        if (homePackage == null || homeClass == null || homePackage.length() <= 0 || homeClass.length() <= 0) {
            return START_NOT_STICKY;
        }

        // The old listener is released first so its sensor registrations do not stay active
        // alongside the new one.
        if (mListener != null) {
            mListener.release();
        }

        mListener = VRGestureListener.getGestureListener(this, homePackage, homeClass, 
                VRGestureListener.GestureType.TILT_VIBRATE);
        mListener.registerSensor();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mListener != null) {
            mListener.release();
        }
        super.onDestroy();
    }

}
