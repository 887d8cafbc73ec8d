/*
 * Reacts to power-connect and power-disconnect broadcasts by switching the upload alarm on or off
 * through BiLogUploadService. For two specific host packages it also switches the twitter-event
 * alarm. A stored preference can turn all of this off, and then broadcasts are only logged.
 */
package com.htc.vr.bilog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class BiLogUploadReceiver extends BroadcastReceiver {

    private static final String TAG = "[VrBi 25][Receiver]";

    public BiLogUploadReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        final SharedPreferences pref = context.getSharedPreferences("com.htc.vr.bilog",
                Context.MODE_PRIVATE);

        // The flag defaults to false, so alarms are set unless the preference has been stored as
        // true.
        if (!pref.getBoolean("disable_alarm", false)) {
            DebugLog.d(TAG, "do alarm setting");

            boolean enableTwitter = false;
            if ("com.htc.launcher".equals(context.getPackageName()) ||
                "com.htc.testapp".equals(context.getPackageName())) {
                enableTwitter = true;
            }

            // Any action other than the two power events leaves the alarms unchanged.
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                BiLogUploadService.setAlarm(context, true);

                if (enableTwitter) {
                    BiLogUploadService.setTwitterAlarm(context, true);
                }

            } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                BiLogUploadService.setAlarm(context, false);

                if (enableTwitter) {
                    BiLogUploadService.setTwitterAlarm(context, false);
                }
            }
        } else {
            DebugLog.d(TAG, "Alarm is disabled by server setting.");
        }
    }
}
