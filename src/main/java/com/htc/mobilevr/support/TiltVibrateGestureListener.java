/*
 * Sends the user back to the home activity when the device stays tilted past a threshold for more
 * than a second, after a short vibration and a log event naming the direction. Only gravity events
 * are used, and tilts in the first 500 ms after construction are ignored. Returning home
 * unregisters the listener, so it fires at most once per instance.
 */
package com.htc.mobilevr.support;

import android.app.Service;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Vibrator;
import android.util.Log;

public class TiltVibrateGestureListener extends VRGestureListener {

    private final String TAG = getClass().getSimpleName();

    private final int VIBRATE_TIME = 200;  // ms
    private final int TILT_TIME = 1000;    // ms
    private final int START_DELAY = 500;   // ms
    private final float TILT_THRESHOLD = 9.0f;

    private Vibrator mVibrator;
    /**
     * Time the current tilt was first seen; -1 means not tilted.
     */
    private long mLastTilt = -1;
    private long mStartTime = 0;

    protected TiltVibrateGestureListener(Service service, String packageName, String className) {
        super(service, packageName, className);
        mVibrator = (Vibrator)mService.getSystemService(Context.VIBRATOR_SERVICE);
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // An absolute y above 9 means gravity lies almost entirely along the device's y axis;
            // the sign decides whether it is logged as left or right.
            if (Math.abs(y) > TILT_THRESHOLD) {
                long now = System.currentTimeMillis();
                if (now - mStartTime < START_DELAY) {
                    if (BuildConfig.DEBUG) Log.d(TAG, String.format("Start Delay, y = %f, now = %d", y, now));
                }
                else {
                    if (mLastTilt == -1) {
                        mLastTilt = now;
                        if (BuildConfig.DEBUG) Log.d(TAG, String.format("++Tilt y = %f, now = %d", y, now));
                    }
                    else if (now - mLastTilt > TILT_TIME) {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, String.format("--Tilt y = %f, now = %d", y, now));
                            Log.d(TAG, String.format("vibrate back, now = %d, LastTilt = %d, duration = %d", now, mLastTilt, now - mLastTilt));
                        }

                        mVibrator.vibrate(VIBRATE_TIME);
                        if (y < 0) {
                            sendBIData("tiltleft");
                        }
                        else {
                            sendBIData("tiltright");
                        }
                        startBackToHome();
                    }
                }
            }
            else {
                mLastTilt = -1;
            }
        }
    }

}
