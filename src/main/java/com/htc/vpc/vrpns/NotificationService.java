/*
 * Android service that, when started with the sync action, fetches vrpns messages and posts a
 * notification for each message whose time window contains the current time. It then acknowledges
 * the shown ids and schedules its next run through AlarmManager. The alarm broadcasts the same
 * action to AlarmReceive; cancelRetry and setAlarmToSyncNotification rebuild an identical intent
 * so one alarm can be cancelled and re-armed, and the static am and pi fields carry it between
 * those calls. The retry interval in seconds comes from the server's retry-after value and is
 * saved in the retry_after preferences, with 14400 as the default. A connection failure instead
 * schedules a retry after 300 seconds.
 */
package com.htc.vpc.vrpns;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.htc.vpc.R;
import com.htc.vpc.connect.FailureResponse;
import com.htc.vpc.facade.vrpns.IVrpnsCallback;
import com.htc.vpc.facade.vrpns.IVrpnsMsgackCallback;
import com.htc.vpc.facade.vrpns.VrpnsFacade;
import com.htc.vpc.utils.PackageHelper;
import com.htc.vpc.vrpns.models.Messages;
import com.htc.vpc.vrpns.models.VrpnsResponse;

import java.util.ArrayList;
import java.util.List;

public class NotificationService extends Service {
    private static final String TAG = NotificationService.class.getSimpleName();
    /**
     * Static so the static setAlarmToSyncNotification can arm alarms without a service instance;
     * onCreate also assigns it.
     */
    public static AlarmManager am;
    /**
     * Alarm broadcast intent last built by cancelRetry or setAlarmToSyncNotification;
     * setRetryAlarmType relies on cancelRetry having set it before am.set.
     */
    private static PendingIntent pi;
    public static final String ACTION_SYNC_NOTIFICATION = "com.viveport.alarm.SYNC_NOTIFICATION";
    /**
     * Incremented for every posted notification, so each one gets a new id starting at 101 and
     * earlier ones are not replaced.
     */
    private static int NOTIFICATION_ID = 101;
    public static final int RETRY_NORMAL = 0;
    public static final int RETRY_NO_CONNECTION = 1;

    /**
     * Intervals are seconds stored as strings and converted with Long.parseLong: 14400 s is 4
     * hours, 300 s is 5 minutes.
     */
    public static final String RETRY_AFTER_DURATION_DEFAULT = "14400";
    public static final String RETRY_AFTER_DURATION_NO_CONNECTION = "300";
    private String mRetryAfter;
    private String action;
    private List<String> msgIds;
    NotificationManager nm;
    /**
     * True while the current message is ACTIONABLE; decides whether showNotification attaches the
     * action intent.
     */
    private boolean isShowActivity;

    @Override
    public void onCreate() {

        am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        super.onCreate();
        Log.d(TAG, "onCreate = ");

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so clients must start the service rather than bind to it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String m_action = intent.getAction();
            if (m_action != null && m_action.equals(ACTION_SYNC_NOTIFICATION)) {
                // Any pending sync alarm is cancelled first, which also rebuilds pi for later
                // rescheduling.
                cancelRetry();
                // When the install permission is held, syncing waits for the statement_done
                // preference; without the permission it proceeds directly.
                if (PackageHelper.hasInstallPermission(this)) {
                    if (hasAskTrue()) {
                        getVrpnsRequest();
                    } else {
                        // Stops without rescheduling, since the alarm was cancelled above, so the
                        // next sync depends on another start of the service.
                        stopSelf();
                    }

                } else {
                    getVrpnsRequest();
                }

            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void getVrpnsRequest() {
        VrpnsFacade.getInstance(this).getVrpnsData(this, new IVrpnsCallback() {
            @Override
            public void onSuccess(VrpnsResponse response) {
                if (response != null) {

                    // Store the server's retry interval and schedule the next sync
                    if (response.getRetryAfter() != null) {
                        // The value is stored so later scheduling reuses it. It must be numeric
                        // seconds for Long.parseLong. Without the header (""), the stored or
                        // default interval is used.
                        mRetryAfter = response.getRetryAfter().isEmpty()
                                ? getRetryFromSP(getApplicationContext()) : response.getRetryAfter();
                        // Persisted so the static setAlarmToSyncNotification, which cannot read
                        // this instance field, uses the same interval.
                        setRetryToSP(mRetryAfter, getApplicationContext());
                        Log.d(TAG, "onsuccess  getVrpnsData = " + response.getRetryAfter());
                        // Arms the next sync and calls stopSelf before the messages below are
                        // handled.
                        setRetryAlarmType(RETRY_NORMAL);
                    }

                    List<Messages> messages = response.getMessages();

                    // An empty or absent list sends no notification and no acknowledgement.
                    if (messages != null && messages.size() > 0) {

                        Log.d(TAG, "resonse = " + response.getMessages().toString());

                        int size = messages.size();
                        // Rebuilt on each response so only ids shown in this pass are
                        // acknowledged.
                        msgIds = new ArrayList<String>();

                        for (int i = 0; i < size; i++) {
                            Messages gms = messages.get(i);

                            // 確認時間
                            if ((gms.getStartTime() <= System.currentTimeMillis())
                                    && (gms.getEndTime() >= System.currentTimeMillis())) {
                                // Type說明
                                if (gms.getType().equals("ACTIONABLE")) {
                                    isShowActivity = true;
                                    // Action說明
                                    if (gms.getAction() != null) {
                                        // action is a field; it is cleared when an ACTIONABLE
                                        // message has no action.
                                        action = gms.getAction();
                                    } else {
                                        action = null;
                                    }
                                } else {
                                    // A non-ACTIONABLE message leaves action as it was, but with
                                    // isShowActivity false showNotification attaches an empty
                                    // intent instead.
                                    isShowActivity = false;
                                }

                                // msgText 顯示於notification
                                showNotification(gms.getMsgText(), action);

                                // 儲存msgIds
                                msgIds.add(gms.getId());
                            } else {
                                Log.d(TAG, "the notification is out of time  Or  is early time");
                            }
                        }

                        // MsgIds on Bulk 送出
                        if (msgIds != null) {
                            // Sent once for the whole pass; if no message fell in its window the
                            // list is empty and is still posted.
                            setMsgackAsync(msgIds);
                        }

                    }

                }
            }

            @Override
            public void onFailure(Throwable err) {
                err.getMessage();
                Log.d(TAG, "err = " + err.toString());

                // Retry sooner only when there was no connection
                if (err.toString().contains("java.net.ConnectException")
                        || err.toString().contains("NoConnectionError")) {
                    // The error is matched by its text. A connection failure retries in 5 minutes.
                    // Any other failure re-arms the alarm with the stored interval.
                    setRetryAlarmType(RETRY_NO_CONNECTION);
                } else {
                    cancelRetry();
                    // Reads the interval from preferences rather than mRetryAfter, which is only
                    // assigned in onSuccess.
                    setAlarmToSyncNotification(getApplicationContext());
                    stopSelf();
                }

            }
        });
    }

    /**
     * Stores under file retry_after, key retryTime; mode 0 is MODE_PRIVATE and commit writes
     * synchronously before returning.
     */
    private static void setRetryToSP(String retryTime, Context context) {
        SharedPreferences alarmRetrySetting = context.getSharedPreferences("retry_after", 0);
        SharedPreferences.Editor edit = alarmRetrySetting.edit();
        edit.putString("retryTime", retryTime);
        edit.commit();
    }

    public static String getRetryFromSP(Context context) {
        SharedPreferences alarmRetrySetting = context.getSharedPreferences("retry_after", 0);
        // Falls back to 14400 seconds when nothing has been stored yet.
        String alarmAfterDuration = alarmRetrySetting.getString("retryTime", RETRY_AFTER_DURATION_DEFAULT);
        return alarmAfterDuration;
    }

    private boolean hasAskTrue() {
        SharedPreferences sp = getSharedPreferences("statement_preference", MODE_PRIVATE);
        // False until statement_done has been written as true, so a missing preference blocks
        // syncing on the permission path.
        return sp.getBoolean("statement_done", false);
    }

    private void setRetryAlarmType(int alarmType) {
        Log.d(TAG, " setRetryAlarmType");
        // Cancelling first both drops the old alarm and assigns pi, which am.set below needs.
        cancelRetry();
        switch (alarmType) {

            case RETRY_NORMAL:
                // RETRY_NORMAL waits mRetryAfter seconds: 14400 gives now plus 14,400,000 ms, with
                // RTC_WAKEUP waking the device.
                am.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + Long.parseLong(mRetryAfter) * 1 * 1000, pi);

                break;
            // RETRY_NO_CONNECTION waits a fixed 300 s, that is now plus 300,000 ms.
            case RETRY_NO_CONNECTION:
                am.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + Long.parseLong(RETRY_AFTER_DURATION_NO_CONNECTION) * 1 * 1000, pi);
                break;
        }
        // The service stops after scheduling, whichever alarm type was chosen.
        stopSelf();
    }

    private void cancelRetry() {
        Intent intent = new Intent(NotificationService.this, AlarmReceive.class);
        intent.setAction(ACTION_SYNC_NOTIFICATION);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Target, action and request code 0 match setAlarmToSyncNotification, so the PendingIntent
        // compares equal and am.cancel removes that alarm.
        pi = PendingIntent.getBroadcast(NotificationService.this, 0, intent, 0);
        if (pi != null) {
            am.cancel(pi);
        }
    }

    /**
     * Static so it can run with only a Context; it reassigns am and pi and arms the sync alarm at
     * now plus the stored interval, e.g. 14400 s becomes 14,400,000 ms.
     */
    public static void setAlarmToSyncNotification(Context context) {

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceive.class);
        intent.setAction(ACTION_SYNC_NOTIFICATION);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        am.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + Long.parseLong(getRetryFromSP(context)) * 1 * 1000, pi);
    }

    private void showNotification(String msgText, String actionType) {

        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent contentIntent = null;
        if (actionType != null) {
            // The action string is parsed as a URI and opened with ACTION_VIEW.
            Uri uri = Uri.parse(actionType);
            contentIntent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            contentIntent = new Intent();
        }

        // This local pi shadows the static alarm field and is used only for the content intent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, contentIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setSmallIcon(R.drawable.ic_vive);
        builder.setAutoCancel(true);
        builder.setContentTitle(getString(R.string.viveport));
        builder.setContentText(msgText);
        builder.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(msgText));
        builder.setWhen(System.currentTimeMillis());

        if (isShowActivity) {
            builder.setContentIntent(pi);
        } else {
            // Non-actionable messages get a PendingIntent over an empty intent instead of the
            // action.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));
        }

        Notification notification = builder.build();
        nm.notify(NOTIFICATION_ID++, notification);

    }

    private void setMsgackAsync(List<String> msgIds) {
        // The outcome is only logged; a failed acknowledgement triggers no retry here.
        VrpnsFacade.getInstance(this).setMsgack(this, msgIds, new IVrpnsMsgackCallback() {
            @Override
            public void onSuccess(boolean isSet) {
                Log.d(TAG, "setMsgackAsync:  = " + isSet);
            }

            @Override
            public void onFailure(FailureResponse failure) {
                Log.d(TAG, "setMsgackAsync failure = " + failure.toString());
            }
        });

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, " onDestroy ");
        super.onDestroy();
    }
}
