/*
 * Lists installed packages that qualify as VR apps and turns them into JSON, returns an app's icon
 * as raw pixel bytes, and starts or leaves apps for a launcher activity. getInstalledApps filters
 * the installed list and hands the packages that pass to writeToJson. It caches the resulting
 * string in static fields for five seconds, so repeated calls reuse it. startApp starts
 * VRMonitorService with the caller's package and class before launching the target, so the service
 * can return to the caller later; stopMonitorService stops that same service. exitLauncher hands
 * control to a store package chosen by isODMBuild, or to the home screen.
 */
package com.htc.mobilevr.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;


public class LauncherUtil {

    private static final String TAG = "LauncherUtil";

    /**
     * Package launched by exitLauncher on non-ODM builds; getInstalledApps also adds it,
     * lowercased, to the set of packages never listed.
     */
    private static final String STORE_2D = "com.htc.vpc";
    /**
     * Package launched by exitLauncher when isODMBuild returns true.
     */
    private static final String STORE_2D_ODM = "com.htc.vpc.odm";

    /**
     * Lowercased package names that getInstalledApps never lists; it adds to this set on every
     * call, and re-adding a name that is already there changes nothing.
     */
    private static HashSet<String> mBlackSet = new HashSet();
    /**
     * Cache window in milliseconds: with the two fields below, getInstalledApps returns its last
     * JSON for calls inside this window, and a time of 0 or a null result means nothing is cached.
     */
    private static final long GET_APPS_INTERVAL = 5000;
    private static long mLastGetAppsTime = 0;
    private static String mLastGetAppsResult = null;

    /**
     * Loads the BuildConfig class by name, reads its static FLAVOR field by reflection and reports
     * whether it starts with odm, ignoring case. Returns false when the value is null or when any
     * exception is thrown, for example a missing class or field, so failure takes the non-ODM
     * path.
     */
    public static boolean isODMBuild() {
        boolean result = false;
        try {
            Class<?> buildConfig = Class.forName("com.htc.vpc.BuildConfig");
            String flavor = (String)(buildConfig.getField("FLAVOR").get(null));
            if (flavor == null) {
                Log.e(TAG, "Fail to get build type!!!");
            }
            else {
                Log.d(TAG, "Build type = " + flavor);
                result = flavor.toLowerCase().startsWith("odm");
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Fail to get build type!!!");
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Writes one object holding an apps array, with one entry per PackageInfo in list order. Each
     * entry has the package name, install and update times and version code and name.
     * applicationName is added only when applicationInfo is set, and iconWidth and iconHeight only
     * when the icon is a BitmapDrawable. Those sizes give the dimensions of the headerless bytes
     * getIcon returns. An empty list gives an empty apps array; an IOException gives null.
     */
    private static String writeToJson(PackageManager pm, List<PackageInfo> apps) {
        try {
            StringWriter sw = new StringWriter();
            JsonWriter writer = new JsonWriter(sw);
            writer.beginObject();
            writer.name("apps");
            writer.beginArray();
            for (PackageInfo app : apps) {
                writer.beginObject();
                writer.name("packageName").value(app.packageName);
                if (BuildConfig.DEBUG) Log.d(TAG, "MVR launcher item = " + app.packageName);
                writer.name("firstInstallTime").value(app.firstInstallTime);
                writer.name("lastUpdateTime").value(app.lastUpdateTime);
                writer.name("versionCode").value(app.versionCode);
                writer.name("versionName").value(app.versionName);
                if (app.applicationInfo != null) {
                    String appName = pm.getApplicationLabel(app.applicationInfo).toString();
                    writer.name("applicationName").value(appName);
                }
                Drawable drawable = pm.getApplicationIcon(app.applicationInfo);
                BitmapDrawable icon = drawable instanceof BitmapDrawable ? (BitmapDrawable)drawable : null;
                if (icon != null) {
                    Bitmap b = icon.getBitmap();
                    writer.name("iconWidth").value(b.getWidth());
                    writer.name("iconHeight").value(b.getHeight());
                }
                writer.endObject();
            }
            writer.endArray();
            writer.endObject();
            writer.flush();
            writer.close();
            return sw.toString();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Returns the JSON for installed packages that pass the tests below, or null for a null
     * context or when writeToJson fails. Each package is checked against the tests in order and
     * added at the first one that passes, so it appears at most once.
     */
    public static String getInstalledApps(Context ctx) {
        if (ctx == null) { return null; }

        mBlackSet.add(STORE_2D.toLowerCase());
        mBlackSet.add("in.bravebex.shell".toLowerCase());

        // Example: a result built at t=10000 is returned unchanged for a call at t=14000 (4000 <
        // 5000) but rebuilt at t=15000. A null cached result is never reused, so a failed
        // serialisation is retried on the next call.
        long now = System.currentTimeMillis();
        if (mLastGetAppsTime > 0 && mLastGetAppsResult != null && 
            (now - mLastGetAppsTime) < GET_APPS_INTERVAL) {
            Log.w(TAG, "Skip GetInstalledApps repeatedly");
            return mLastGetAppsResult;
        }

        if (BuildConfig.DEBUG) Log.d(TAG, "GetInstalledApps++");
        String myPackage = ctx.getPackageName();
        PackageManager pm = ctx.getPackageManager();

        if (BuildConfig.DEBUG) Log.d(TAG, "GetInstalledApps, getInstalledApplications++");
        List<ApplicationInfo> appInfoList = pm.getInstalledApplications(0);
        if (BuildConfig.DEBUG) Log.d(TAG, "GetInstalledApps, getInstalledApplications--, size = " + appInfoList.size());

        List<PackageInfo> vrapps = new ArrayList<PackageInfo>();
        HashMap<String, WhitelistUtil.AppInfo> whiteMap = WhitelistUtil.getAppsMap(ctx);
        // A null or empty whitelist counts as none, which switches the loop to the intent and
        // metadata tests.
        boolean bHaveWhiteList = whiteMap != null && whiteMap.size() > 0;
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "Whitelist status  = " + bHaveWhiteList);
            if (bHaveWhiteList) {
                Log.d(TAG, "Whitelist size  = " + whiteMap.size());
        }
        }

        if (BuildConfig.DEBUG) Log.d(TAG, "GetInstalledApps, compare start");
        for (ApplicationInfo info : appInfoList) {
            // The app's own package and the blacklisted names are skipped before any test,
            // compared ignoring case.
            if (myPackage.equalsIgnoreCase(info.packageName)) { continue; }
            if (mBlackSet.contains(info.packageName.toLowerCase())) { continue; }

            if (bHaveWhiteList) {
                // Whitelist keys are looked up by lowercased package name, so only lowercase keys
                // in the map can match.
                if (whiteMap.containsKey(info.packageName.toLowerCase())) {
                    try {
                        vrapps.add(pm.getPackageInfo(info.packageName, 0));
                        continue;
                    }
                    catch (NameNotFoundException e) {
                        Log.e(TAG, "NameNotFoundException, package name = " + info.packageName);
                        e.printStackTrace();
                    }
                }
            }
            else {
                // Without a whitelist, a package qualifies first if it has a main activity in the
                // CARDBOARD category.
                Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
                intentToResolve.addCategory("com.google.intent.category.CARDBOARD");
                intentToResolve.setPackage(info.packageName);
                if (pm.resolveActivity(intentToResolve, 0) != null) {
                    try {
                        vrapps.add(pm.getPackageInfo(info.packageName, 0));
                        continue;
                    }
                    catch (NameNotFoundException e) {
                        Log.e(TAG, "NameNotFoundException, package name = " + info.packageName);
                        e.printStackTrace();
                    }
                }

                // Next, it qualifies if its manifest metadata holds all four DEVELOPER_ keys; a
                // null bundle or any one key missing fails this test.
                try {
                    ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(info.packageName, PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;
                    if (bundle != null) {
                        String mid = bundle.getString("DEVELOPER_MERCHANT_ID");
                        String appid = bundle.getString("DEVELOPER_APP_ID");
                        String appkey = bundle.getString("DEVELOPER_APP_KEY");
                        String cid = bundle.getString("DEVELOPER_CHANNEL_ID");
                        if (mid != null && appid != null && appkey != null && cid != null) {
                            vrapps.add(pm.getPackageInfo(info.packageName, 0));
                            continue;
                        }
                    }
                }
                catch (NameNotFoundException e) {
                    Log.e(TAG, "NameNotFoundException, package name = " + info.packageName);
                    e.printStackTrace();
                }
            }

            // Last test, also reached in whitelist mode by packages not in the whitelist and by
            // any package whose earlier getPackageInfo threw NameNotFoundException: a main
            // activity in the VRAPP category qualifies it.
            Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
            intentToResolve.addCategory("com.htc.intent.category.VRAPP");
            intentToResolve.setPackage(info.packageName);
            if (pm.resolveActivity(intentToResolve, 0) != null) {
                try {
                    vrapps.add(pm.getPackageInfo(info.packageName, 0));
                }
                catch (NameNotFoundException e) {
                    Log.e(TAG, "NameNotFoundException, package name = " + info.packageName);
                    e.printStackTrace();
                }
            }
        }
        if (BuildConfig.DEBUG) Log.d(TAG, "GetInstalledApps, compare end");

        mLastGetAppsResult = writeToJson(pm, vrapps);
        if (BuildConfig.DEBUG) Log.d(TAG, "GetInstalledApps--");
        // The time is taken after serialising, so the five-second window starts when the result is
        // ready, not when the scan began.
        mLastGetAppsTime = System.currentTimeMillis();
        return mLastGetAppsResult;
    }

    /**
     * Returns the app icon as raw pixel bytes flipped top to bottom. Returns null when the package
     * is unknown or its icon is not a BitmapDrawable. The bytes carry no width, height or format
     * header.
     */
    public static byte[] getIcon(Context context, String packageName) {
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(packageName, 0);
        }
        catch (NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        Drawable drawable = context.getPackageManager().getApplicationIcon(ai);
        BitmapDrawable icon = drawable instanceof BitmapDrawable ? (BitmapDrawable)drawable : null;
        if (icon != null) {
            Bitmap bmp = icon.getBitmap();
            Matrix m = new Matrix();
            // A scale of -1 on the y axis mirrors the rows, so the first row of the new bitmap is
            // the icon's bottom row; the final false turns off filtering.
            m.preScale(1.0f, -1.0f);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
            bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);

            // getByteCount is the row bytes times the height, and copyPixelsToBuffer copies the
            // pixels in the bitmap's own config without conversion.
            ByteBuffer buffer = ByteBuffer.allocate(bmp.getByteCount());
            bmp.copyPixelsToBuffer(buffer);
            byte[] bytes = buffer.array();
            return bytes;
    }
        return null;
    }

    /**
     * Opens the store package matching isODMBuild, or the home screen if that package has no
     * launch intent, and finishes the activity in both cases.
     */
    public static void exitLauncher(Activity me) {
        Intent launchIntent = null;
        if (isODMBuild()) {
            launchIntent = me.getPackageManager().getLaunchIntentForPackage(STORE_2D_ODM);
        }
        else {
            launchIntent = me.getPackageManager().getLaunchIntentForPackage(STORE_2D);
        }
        if (launchIntent != null) {
            me.startActivity(launchIntent);
        }
        else {
            Log.d(TAG, "2D store is not found. Launch Home!");
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            me.startActivity(homeIntent);
        }
        me.finish();
    }

    public static void stopMonitorService(Activity me) {
        Intent serviceIntent = new Intent(me, VRMonitorService.class);
        me.stopService(serviceIntent);
    }

    /**
     * Launches packageName only when it has a launch intent; otherwise it logs a warning and
     * starts nothing. The monitor service is started first, with this activity's package and class
     * name as the Package and Class extras it reads to know where to return.
     */
    public static void startApp(Activity me, String packageName) {
        Intent launchIntent = me.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            // Start service
            Intent serviceIntent = new Intent(me, VRMonitorService.class);
            serviceIntent.putExtra("Package", me.getPackageName());
            serviceIntent.putExtra("Class", me.getClass().getName());
            me.startService(serviceIntent);
            me.startActivity(launchIntent);
        }
        else { Log.w(TAG, "startApp error. Package is not found! name = " + packageName); }
    }

}
