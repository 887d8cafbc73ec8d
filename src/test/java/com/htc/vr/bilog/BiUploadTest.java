/*
 * Follows one BI log from creation to upload. Opening help from the navigation drawer starts an
 * add-log service intent, which the test runs by hand until the row is stored. A sticky charging
 * battery broadcast plus power-connected then schedules a repeating upload alarm, and running that
 * alarm's saved intent sends the log to the StoreStub server and empties the table. Afterwards a
 * connect followed at once by a disconnect must leave no upload alarm. Robolectric records started
 * services without running them, so intents are taken from the shadow application and driven
 * explicitly.
 */
package com.htc.vr.bilog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.jobs.HomeTest;
import com.htc.vpc.testing.StoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** A screen event is stored as a BI log, and the charging alarm uploads and clears it. */
@RunWith(RobolectricTestRunner.class)
public class BiUploadTest {

    @Test
    public void aScreenEventIsStoredThenUploadedWhileChargingAndTheAlarmFollowsThePower() {
        StoreStub.use("player@store.example");
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = HomeTest.startHome();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_help, 0);
        runService(nextStarted(BiLogUploadService.ACTION_ADD_LOG));
        BiLogDBHandler db = new BiLogDBHandler(app);
        // One row shows the help screen event was written before any upload.
        assertEquals(1, db.rowCountOf("SELECT COUNT(*) FROM bi_logs", null));

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100);
        // Sticky, so anything asking for the battery state afterwards reads charging at 80 of a
        // 100 scale.
        app.sendStickyBroadcast(battery);
        // setPackage keeps the broadcast to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED).setPackage(app.getPackageName()));
        // Idling delivers the queued broadcasts to their receivers before the alarms are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm upload = uploadAlarm(alarms);
        // 30 * 60 * 1000 is 1,800,000 ms, a 30-minute repeat.
        assertEquals(30 * 60 * 1000, upload.getIntervalMs());

        // The alarm's PendingIntent holds the service intent, and running it performs the upload.
        runService(shadowOf(upload.operation).getSavedIntent());
        assertEquals(0, db.rowCountOf("SELECT COUNT(*) FROM bi_logs", null));
        String received = StoreStub.call("GET", "/__stub/bi-logs", null);
        // The body the server received must mention help, which ties the upload to the screen
        // event.
        assertTrue(received, received.contains("help"));
        // After the upload the send alarm must be gone.
        assertNull(uploadAlarm(alarms));

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED).setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Disconnecting right after connecting must leave no send alarm, whatever the connect
        // scheduled.
        assertNull(uploadAlarm(alarms));
    }

    /**
     * Returns the first scheduled alarm whose saved intent has ACTION_SEND_LOG, or null, so any
     * other alarm the app sets is ignored.
     */
    private static ShadowAlarmManager.ScheduledAlarm uploadAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (BiLogUploadService.ACTION_SEND_LOG.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    /**
     * Each poll drains the whole started-service queue and keeps the last intent with the action;
     * intents with other actions are consumed and dropped.
     */
    private static Intent nextStarted(String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        StoreStub.await(() -> {
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                if (action.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the service on the intent until its worker has handled it. */
    private static void runService(Intent intent) {
        // startCommand(0, 1) delivers the intent with start id 1; the work finishes off the main
        // thread, so stopSelf is what marks the intent as handled.
        BiLogUploadService service = Robolectric.buildService(BiLogUploadService.class, intent).create().startCommand(0, 1).get();
        StoreStub.await(() -> shadowOf(service).isStoppedBySelf());
    }
}
