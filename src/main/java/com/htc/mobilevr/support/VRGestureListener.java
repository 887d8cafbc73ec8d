/*
 * Base class for the gesture listeners run by VRMonitorService, holding the service and the
 * package and class of the home activity to return to. getGestureListener picks the subclass.
 * registerSensor must run before startBackToHome or release, since it sets mSM. startBackToHome
 * relaunches the home activity, unregisters and stops the service, and marks the listener so a
 * later release does not unregister again.
 */
package com.htc.mobilevr.support;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.htc.vr.bilog.BiLogger;

public abstract class VRGestureListener implements SensorEventListener {

    private static final String TAG = "VRGestureListener";

    /**
     * Set once startBackToHome has unregistered the listener.
     */
    private boolean bRelease = false;
    protected Service mService;
    protected String mHomePackage;
    protected String mHomeClass;
    protected SensorManager mSM;

    protected VRGestureListener(Service service, String packageName, String className) {
        mService = service;
        mHomePackage = packageName;
        mHomeClass = className;
    }

    public void registerSensor() {
        mSM = (SensorManager)mService.getSystemService(Service.SENSOR_SERVICE);
        // Both sensors report to this one listener at UI rate; subclasses tell them apart by
        // event.sensor type.
        mSM.registerListener(this, mSM.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),SensorManager.SENSOR_DELAY_UI);
        mSM.registerListener(this, mSM.getDefaultSensor(Sensor.TYPE_GRAVITY),SensorManager.SENSOR_DELAY_UI);
    }

    protected void startBackToHome() {
        Log.d(TAG, "startBackToHome, Package = " + mHomePackage);
        Intent intent = new Intent(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(mHomePackage, mHomeClass);
        // NEW_TASK is required because the activity is started from a service context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mService.startActivity(intent);

        mSM.unregisterListener(this);
        bRelease = true;
        // stopSelf leads to the service's onDestroy, whose release call then finds bRelease set
        // and skips a second unregister.
        mService.stopSelf();
    }

    public static enum GestureType {
        OVERLAY_COMBO, TILT_VIBRATE
    }

    public static VRGestureListener getGestureListener(
        Service service, String packageName, String className, GestureType type) {

        if (BuildConfig.DEBUG) Log.d(TAG, "getGestureListener, type = " + type);
        VRGestureListener listener = null;
        if (type == GestureType.OVERLAY_COMBO) {
            listener = new OverlayComboGestureListener(service, packageName, className);
        }
        else if (type == GestureType.TILT_VIBRATE) {
            listener = new TiltVibrateGestureListener(service, packageName, className);
        }
        else { 
            // A null type also ends up here, since both comparisons fail.
            throw new RuntimeException("GestureType is not found");
        }
        return listener;
    }

    protected void sendBIData(String gesture) {
        // BiLogger is initialised with the service on every send, then logs one event with the
        // gesture name.
        BiLogger.init(mService, 1);
        BiLogger.log("invrclient_action")
                .addData("ev", (Object) gesture)
                .addData("a0", (Object) "ExitApp")
                .addData("a1", (Object) "Gesture")
                .send();
        if (BuildConfig.DEBUG) 
            Log.d(TAG, "Send BI data = invrclient_action, ExitApp, Gesture, " + gesture);
    }

    public void release() {
        if (!bRelease) {
            mSM.unregisterListener(this);
            if (BuildConfig.DEBUG) Log.d(TAG, "Release VRGestureListener");
        }
    }
}
