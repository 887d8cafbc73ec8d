/*
 * Shows a full-screen back-to-home image over the running app when a double shake is detected.
 * When the device is tipped while the image shows, it returns to the home activity through
 * startBackToHome in the base class. Linear acceleration samples drive the shake test and gravity
 * samples drive the return. The image hides itself three seconds after it appears, checked on each
 * sensor event, and bOverlayShow guards every add and remove so the view is never attached twice.
 */
package com.htc.mobilevr.support;

import android.app.Service;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

public class OverlayComboGestureListener extends VRGestureListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * Time the overlay was added; 0 means not shown, which turns off the timeout check.
     */
    private long mLastShow = 0;
    /**
     * Time of the first qualifying upward spike in the current attempt; 0 means none is pending.
     */
    private long lastUp = 0;
    /**
     * Same as lastUp, for downward spikes.
     */
    private long lastDown = 0;

    /**
     * The last three linear acceleration samples per axis, shifted on every such event; only the
     * newest y value feeds the tests.
     */
    private float x2;
    private float x1;
    private float x;
    private float y2;
    private float y1;
    private float y;
    private float z2;
    private float z1;
    private float z;

    /**
     * Acceleration threshold in m/s², compared against y in both directions.
     */
    private float THRESHOLD_S = 3.0f;
    /**
     * Longest gap between two spikes that still counts as a combo.
     */
    private long THRESHOLD_T = 1000;  // millisecond

    private WindowManager mWM;
    private ImageView mOverlay;
    private long THRESHOLD_SHOW = 3000; // ms to hide overlay
    private boolean bOverlayShow = false;

    protected OverlayComboGestureListener(Service service, String packageName, String className) {
        super(service, packageName, className);

        mWM = (WindowManager)service.getSystemService(Service.WINDOW_SERVICE);
        // The drawable is found by name at runtime; getIdentifier returns 0 when no such resource
        // exists.
        int imgid = mService.getResources().getIdentifier("backtohome", "drawable", mService.getPackageName());	
        mOverlay = new ImageView(mService);
        mOverlay.setImageResource(imgid);
        Log.w(TAG, "[Marlo] resource id = %d" + imgid);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        // The timeout is checked only here, so the overlay stays up past three seconds until the
        // next sensor event arrives.
        if (mLastShow != 0) {
            if ((now - mLastShow) > THRESHOLD_SHOW) {
                Log.w(TAG, "[Marlo] Show overlay = FALSE");
                showOverlay(false);
            }
        }

        if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            float z = event.values[1];
            float cosy = event.values[2];
            // A gravity z component above 7 while the overlay shows sends the user home; the
            // method returns at once because startBackToHome has unregistered this listener.
            if (cosy > 7.0f) {
                if (bOverlayShow) {
                    startBackToHome();
                    return;
                }
            }
        } 
        else if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            x2 = x1;
            y2 = y1;
            z2 = z1;
            x1 = x;
            y1 = y;
            z1 = z;
            x = event.values[0];
            y = event.values[1];
            z = event.values[2];

            // Example: samples with y above 3 at t=100 and t=600 give a gap of 500 < 1000, so
            // lastUp is cleared and the overlay shows; a second spike at t=1500 instead restarts
            // the wait from 1500. Consecutive samples each count, so a single long push can also
            // qualify.
            if (y > THRESHOLD_S) {
                if (lastUp == 0) {
                    lastUp = now;
                }
                else {
                    long interval = now - lastUp;
                    if (interval < THRESHOLD_T) {
                        lastUp = 0;
                        showOverlay(true);
                    }
                    else {
                        lastUp = now;
                    }
                }
            }

            // Downward spikes are tracked in lastDown apart from lastUp, so an up spike never
            // pairs with a down spike.
            if (y < THRESHOLD_S * -1) {
                if (lastDown == 0) {
                    lastDown = now;
                }
                else {
                    long interval = now - lastDown;
                    if (interval < THRESHOLD_T) {
                        lastDown = 0;
                        showOverlay(true);
                    }
                    else {
                        lastDown = now;
                    }
                }
            }
        }

    }

    private void showOverlay(boolean bShow) {
        if (bShow) {
            if (!bOverlayShow) {
                DisplayMetrics outMetrics = new DisplayMetrics();
                mWM.getDefaultDisplay().getMetrics(outMetrics);
                Log.w(TAG, String.format("[Marlo]show: w = %d, h = %d", outMetrics.widthPixels, outMetrics.heightPixels));

                int type = WindowManager.LayoutParams.TYPE_PHONE;

                // A TYPE_PHONE window the size of the display, not focusable so key input stays
                // with the window below, and translucent so the image's alpha shows through.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    outMetrics.widthPixels, outMetrics.heightPixels, type, 
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.START;
                params.x = 0;
                params.y = 0;

                mWM.addView(mOverlay, params);
                bOverlayShow = true;
                mLastShow = System.currentTimeMillis();
                Log.w(TAG, "[Marlo] Add overlay");
            }
        }
        else if (bOverlayShow) {
            Log.w(TAG, "[Marlo] Remove overlay");
            mWM.removeView(mOverlay);
            bOverlayShow = false;
            mLastShow = 0;
        }
    }

    @Override
    public void release() {
        // The overlay is detached if still showing before the base class unregisters the sensors.
        if (bOverlayShow) {
            mWM.removeView(mOverlay);
            bOverlayShow = false;
        }
        super.release();
    }

}
