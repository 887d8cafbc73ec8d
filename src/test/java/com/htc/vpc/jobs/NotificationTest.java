/*
 * Checks the notification sync end to end: after sign-in the pending alarm is fired, the service
 * it starts is run by hand, and the test reads the posted notification, StoreStub's request log
 * and the next scheduled alarm. A second round with Retry-After cleared checks that the interval
 * stays the same and nothing is posted twice. sync() and assertNextSyncIn() must run in that
 * order, since the next alarm is only armed by the service run.
 */
package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.vrpns.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The sync alarm starts the notification service, which posts, acks and arms the next sync. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void theSyncAlarmPostsCurrentMessagesAcksThemAndArmsTheNextSync() throws Exception {
        StoreStub.use("player@store.example");
        Application app = RuntimeEnvironment.getApplication();
        StoreStub.signIn(HomeTest.startHome());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));

        // Taken before the sync so the window in assertNextSyncIn is measured from a time no later
        // than when the alarm was set.
        long now = System.currentTimeMillis();
        sync(alarms);
        StoreStub.await(() -> notes.size() == 1);
        Notification sale = notes.getAllNotifications().get(0);
        assertEquals("Summer sale: titles from $0.99", sale.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent must carry the message's link as its data.
        assertEquals("https://www.store.example/sale", shadowOf(sale.contentIntent).getSavedIntent().getDataString());
        // The request log is polled until an ack call shows up.
        StoreStub.await(() -> StoreStub.call("GET", "/__stub/requests", null).contains("msgack"));
        // 7200 seconds is two hours.
        assertNextSyncIn(alarms, now, 7200);

        // Without Retry-After the stored interval is kept; acked messages are not posted again.
        StoreStub.call("POST", "/__stub/retry-after", "{\"seconds\": null}");
        now = System.currentTimeMillis();
        sync(alarms);
        assertNextSyncIn(alarms, now, 7200);
        // Still 1: the acked message is not posted a second time.
        assertEquals(1, notes.size());
    }

    /** Fires the pending sync alarm and runs the service that its receiver starts. */
    private static void sync(ShadowAlarmManager alarms) throws Exception {
        // Robolectric records started services in a queue and does not run them.
        Application app = RuntimeEnvironment.getApplication();
        // Services started before (BI uploads) are not the alarm's.
        while (shadowOf(app).getNextStartedService() != null) ;
        // getNextScheduledAlarm removes the alarm from the shadow's queue, so the next alarm seen
        // afterwards is the one the service arms.
        alarms.getNextScheduledAlarm().operation.send();
        // Idling the main looper lets the broadcast be delivered and its receiver start the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // The service is created and given one start command here because the framework shadow
        // does not run it.
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
    }

    /**
     * The trigger must fall in [from + seconds * 1000, from + seconds * 1000 + 60000); for example
     * from 1,000,000 ms and 7200 s it accepts 8,200,000 up to 8,259,999 ms.
     */
    private static void assertNextSyncIn(ShadowAlarmManager alarms, long from, long seconds) {
        StoreStub.await(() -> alarms.peekNextScheduledAlarm() != null);
        long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue("next sync at " + (at - from), at >= from + seconds * 1000 && at < from + seconds * 1000 + 60000);
    }
}
