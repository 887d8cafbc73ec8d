/*
 * Forwards the sync alarm to NotificationService by starting the service with the same action;
 * broadcasts with any other action are ignored.
 */
package com.htc.vpc.vrpns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts NotificationService when the sync-notification alarm that it set goes off.
 */
public class AlarmReceive extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NotificationService.ACTION_SYNC_NOTIFICATION.equals(intent.getAction())) {
            Intent service = new Intent(context, NotificationService.class);
            service.setAction(NotificationService.ACTION_SYNC_NOTIFICATION);
            context.startService(service);
        }
    }
}
