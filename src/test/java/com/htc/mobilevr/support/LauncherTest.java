/*
 * Runs the launcher's app listing, app start and tilt-to-return against Robolectric shadows and
 * StoreStub. The first test drives LauncherUtil through three phases: before the whitelist is
 * fetched, while the list is cached, and after the cache expires. It then starts an app. The
 * second test starts VRMonitorService and feeds it gravity readings. Both tests use real sleeps,
 * so the timing in LauncherUtil and VRMonitorService decides whether they pass.
 */
package com.htc.mobilevr.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Vibrator;

import com.htc.mobilevr.launcher.UnityPlayerActivity;
import com.htc.vpc.testing.StoreStub;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The launcher lists the installed VR apps by the store's whitelist, starts one with the monitor service, and a tilt brings it back. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Registers a fake installed app with an icon and a main activity whose filter holds
     * ACTION_MAIN, the given category and CATEGORY_DEFAULT. The category decides which listing
     * rule can pick the app up.
     */
    private static void install(PackageManager pm, String packageName, String category) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setApplicationIcon(packageName, new BitmapDrawable(null, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void appsAreListedByTheWhitelistOnceItIsFetchedAndTheListIsCachedFiveSeconds() throws Exception {
        StoreStub.base();
        Activity launcher = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        PackageManager pm = launcher.getPackageManager();
        install(pm, "com.example.coaster", Intent.CATEGORY_LAUNCHER);
        install(pm, "com.example.cardboardonly", "com.google.intent.category.CARDBOARD");
        install(pm, "com.example.vrapp", "com.htc.intent.category.VRAPP");

        // No whitelist yet: Cardboard and VR apps; the whitelist is fetched meanwhile.
        String first = LauncherUtil.getInstalledApps(launcher);
        assertFalse(first.contains("com.example.coaster"));
        assertTrue(first.contains("com.example.cardboardonly") && first.contains("com.example.vrapp"));
        File saved = new File(launcher.getFilesDir(), "applist");
        // Waits until the background fetch has saved the applist file and recorded
        // LastDownloadTime in the MobileVRConfig preferences.
        StoreStub.await(() -> saved.exists() && launcher.getSharedPreferences("MobileVRConfig", 0).getLong("LastDownloadTime", 0) > 0);
        // Within the cache window the same string comes back, even though a whitelist is now
        // saved.
        assertEquals(first, LauncherUtil.getInstalledApps(launcher));

        // 5.1 s is just past the five-second cache named in the test, so the next call rebuilds
        // the list.
        Thread.sleep(5100);
        String listed = LauncherUtil.getInstalledApps(launcher);
        // The launcher-category coaster is now listed along with the VR app, and the
        // Cardboard-only app is gone.
        assertTrue(listed.contains("com.example.coaster") && listed.contains("com.example.vrapp"));
        assertFalse(listed.contains("com.example.cardboardonly"));

        install(pm, "com.example.pocketplanets", Intent.CATEGORY_LAUNCHER);
        LauncherUtil.startApp(launcher, "com.example.coaster");
        // startApp starts the monitor service, whose Class extra names the launcher activity, and
        // launches the app's activity.
        Intent monitor = shadowOf(launcher).getNextStartedService();
        assertEquals(VRMonitorService.class.getName(), monitor.getComponent().getClassName());
        assertEquals(UnityPlayerActivity.class.getName(), monitor.getStringExtra("Class"));
        assertEquals("com.example.coaster", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aSidewaysTiltHeldASecondVibratesAndBringsTheLauncherBack() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).addSensor(gravity);
        Intent start = new Intent().putExtra("Package", "com.htc.vpc").putExtra("Class", UnityPlayerActivity.class.getName());
        // The Package and Class extras name the activity the service returns to, and startCommand
        // delivers the start intent with start id 1.
        ServiceController<VRMonitorService> monitor = Robolectric.buildService(VRMonitorService.class, start).create().startCommand(0, 1);

        // Almost all of gravity lies on the negative y axis, and this same reading is sent twice.
        SensorEvent sideways = SensorEventBuilder.newBuilder(gravity, new float[] {0f, -9.6f, 1f}).build();
        Thread.sleep(600);
        shadowOf(sensors).sendSensorEventToListeners(sideways);
        // The two readings are 1.1 s apart, more than the one second the tilt must be held.
        Thread.sleep(1100);
        shadowOf(sensors).sendSensorEventToListeners(sideways);

        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The held tilt buzzes the vibrator for 200 ms; the service then starts the launcher
        // activity and stops itself.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        Intent home = shadowOf(monitor.get()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(shadowOf(monitor.get()).isStoppedBySelf());
    }
}
