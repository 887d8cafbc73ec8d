/*
 * Tracks app packages from the purchase check through download, install and uninstall, and reports
 * each stage to per-app progress callbacks or store result listeners. A single instance, created
 * by getInstance, registers receivers for DownloadManager completions and package add/remove
 * broadcasts. It also starts a handler thread that polls DownloadManager about once a second while
 * downloads are active. Shared maps key download ids by package name and callbacks by app id, and
 * mAppids maps package name to app id so receivers can find the right callback. getAppState
 * combines the installed, enabled, in-flight, downloaded and purchased checks into one state code.
 * Completed files are installed silently through reflection when INSTALL_PACKAGES is granted, and
 * otherwise through the system installer screen.
 */
package com.htc.vpc.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.htc.store.viveport.IStoreResultListener;
import com.htc.vpc.R;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.dgm.models.DgmUserApp;
import com.htc.vpc.dgm.models.DgmUserApps;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.facade.dgm.DgmFacade;
import com.htc.vpc.facade.dgm.DgmFilter;
import com.htc.vpc.facade.dgm.IDgmCallback;
import com.htc.vpc.facade.filetransfer.FileTransferFacade;
import com.htc.vpc.facade.filetransfer.IFileTransferCallback;
import com.htc.vpc.facade.profiletag.IProfiletagCallback;
import com.htc.vpc.facade.profiletag.ProfiletagFacade;
import com.htc.vpc.facade.updateservice.IUpdateServiceCallback;
import com.htc.vpc.facade.updateservice.UpdateServiceFacade;
import com.htc.vpc.filetransfer.models.FileTransferResponse;
import com.htc.vpc.packagemanager.PackageInstallObserver;
import com.htc.vpc.profiletag.models.ProfiletagResponse;
import com.htc.vpc.ui.fragment.DetailPageFragment;
import com.htc.vpc.ui.util.CommonUtil;
import com.htc.vpc.ui.widget.MultiCardList;
import com.htc.vpc.updateservice.models.UpdateInfo;
import com.htc.vpc.updateservice.models.UpdateServiceResponse;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton with a private constructor: getInstance builds it once, and destroy releases the
 * receivers and thread so the next getInstance builds a fresh one. Several lists and maps are
 * static, so their contents outlive a destroy/getInstance cycle, and the static install helpers
 * can use them without an instance.
 */
public class PackageHelper {

    //Error code
    public static final float SUCCESS = 100;
    /**
     * SUCCESS and ERROR are floats because getDownloadPercent returns them in the same channel as
     * real percentages. ERROR (-99) lies outside 0..100. SUCCESS (100) has the same value as a
     * download that is exactly 100 percent complete.
     */
    public static final float ERROR = -99;

    /**
     * State codes handed to IQueryStateCallback.onSuccess and
     * IProgressStateCallback.onStateChanged. getAppState picks exactly one of them per query, and
     * the receivers and polling loop push the later ones as a download and install progress.
     */
    public static final int AppState_Unknown = 0;
    public static final int AppState_NotPurchased = 1;
    public static final int AppState_NotInstalled = 2;
    public static final int AppState_Downloading = 3;
    public static final int AppState_InstallFileReady = 4;
    public static final int AppState_NotEnabled = 5;
    public static final int AppState_NotUpdated = 6;
    public static final int AppState_UpdateFileReady = 7;
    public static final int AppState_Updated = 8;
    public static final int AppState_Installing = 9;

    /**
     * Loading is reported while a package sits in the purchasing or requesting-download lists.
     * Subscribed is reported by checkAppPurchased when every purchased entry for the app carries
     * an expire day.
     */
    public static final int App_State_Loading = 10;
    public static final int App_State_Subscribed = 11;

    //state just for download requesting
    public static final int AppState_NotRequestDownload = -1;

    // install flags mirroring the Android package manager values
    public static final int INSTALL_SUCCEEDED = 1;
    /**
     * The silent install observers compare their return code against INSTALL_SUCCEEDED.
     * INSTALL_REPLACE_EXISTING has the same value as the literal flags argument 2 passed to
     * installPackage.
     */
    public static final int INSTALL_REPLACE_EXISTING = 2;

    // handler message for polling download progress
    static final int DOWNLOADING = 0;
    /**
     * Action sent through MultiCardList's local broadcast manager after a package installed from
     * one of this helper's downloads, so listeners can refresh.
     */
    public static final String LOCAL_UPDATE = "LOCAL_UPDATE";

    /**
     * SharedPreferences file and key for the network setting. 0 means mobile data is allowed, 1
     * means Wi-Fi only, and an absent key reads as -1.
     */
    public static final String CONFIG = "config";
    public static final String KEY_DOWNLOAD_VIA_WIFI_ONLY = "download_via_wifi_only";
    /**
     * One filter shared by the constructor's initial fetch and by checkAppPurchased. Its page
     * limit is 1000, and its page token carries over between calls. mAppPurchased is only appended
     * to here, one page at a time, and mAppPurchasedPageToken keeps the token of the last
     * non-empty page.
     */
    private DgmFilter mDgmFilter = DgmFilter.create();
    private List<DgmUserApp> mAppPurchased = new ArrayList<>();
    private String mAppPurchasedPageToken;

    /**
     * Fixed key under which youkuDownload stores its callback, so only one such callback can be
     * registered at a time.
     */
    private static final String FakeYoukuAppId = "FakeYoukuAppId";

    private static final String TAG = PackageHelper.class.getSimpleName();
    private Context mAppContext;
    /**
     * The download and package managers are static so that the static helpers (silentInstall,
     * request3DSilentInstall, the static isAppEnabled) can use them. They are only assigned by the
     * constructor, so getInstance must have run before those helpers are called.
     */
    private static DownloadManager mDownloadManager;
    public static PackageManager mPackageManager;
    private BroadcastReceiver mPackageBroadcastReceiver;
    private BroadcastReceiver mDownloadBroadcastReceiver;
    private static PackageHelper sPackageHelper = null;
    /**
     * Package names whose silent install has been started and not yet reported back. silentInstall
     * adds a name just before invoking the install and skips packages already in the set. The
     * install observer removes the name, and so does the exception path.
     */
    private static Set<String> mInstallingPackages = new HashSet<>();
    /**
     * Filled by beforePurchase/afterPurchase and by beforeRequestDownload/afterRequestDownload.
     * These are lists, so a name added twice needs two removals before getAppState stops reporting
     * Loading.
     */
    private static List<String> mPurchasingPackages = new ArrayList<>();
    private static List<String> mRequestingDownloadPackages = new ArrayList<>();
    /**
     * Callbacks are keyed by app id, while mAppids maps package name to app id. Broadcasts only
     * carry a package name, so every callback lookup from a receiver or poll goes through mAppids
     * first.
     */
    private ConcurrentHashMap<String, IProgressStateCallback> mPackageHelperCallbacks = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, String> mAppids = new ConcurrentHashMap<>();
    // string-packagename long-mDownloadId
    private ConcurrentHashMap<String, Long> mDownloadPackages = new ConcurrentHashMap<>();
    /**
     * Packages whose download finished successfully, mapped to the download id. An entry stays
     * until the package is removed, which lets getDownloadPercent answer SUCCESS. mDownloadSpeed
     * keeps the previous poll sample per package, and mPackageDownloadSpeed the last computed
     * speed in MB/s.
     */
    private ConcurrentHashMap<String, Long>  mDownloadedPackages = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, MyResult> mDownloadSpeed = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Float> mPackageDownloadSpeed = new ConcurrentHashMap<>();
    // string-packagename long-mDownloadId
    private static ConcurrentHashMap<String, Long> mPackageEnqueueIds = new ConcurrentHashMap<>();

    /**
     * m3DActivitiesList holds activity class names checked by isIn3DMode. m3DRequestDownload
     * blocks a second requestDownload for the same package until the first completes or fails.
     */
    private static List<String> m3DActivitiesList = new ArrayList<>();
    private static List<String> m3DRequestDownload = new ArrayList<>();

    /**
     * Tags fetched from the profiletag service and passed to the update service when asking for a
     * file URL. The field stays null until the first successful fetch.
     */
    private List<String> mEctags;
    /**
     * Handler bound to mHandlerThread's looper, so the progress polling in mHandlerCallback runs
     * off the main thread.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    /**
     * Store result listeners keyed by package name. The field is static so the static
     * silentInstall observer can report install results to the same listener that started the
     * download.
     */
    private static HashMap<String, IStoreResultListener> m3DCallbacks = new HashMap<>();

    /**
     * The order matters. The context and system services are set first, because the handler and
     * receivers below use them. The handler exists before download() can post to it. Both
     * receivers are registered before the initial purchase fetch starts.
     */
    private PackageHelper(Context context) {
        mAppContext = context.getApplicationContext();
        mDownloadManager = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        mPackageManager = context.getApplicationContext().getPackageManager();
        updateEctags();

        // The thread must be started before getLooper, which waits until the looper is ready.
        // mHandlerCallback is a field initializer, so it is already set when this constructor body
        // runs.
        mHandlerThread = new HandlerThread("PackageHelperThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), mHandlerCallback);

        // Matches a completion broadcast to a package by searching mDownloadPackages for the
        // finished id. It then reads the row once to decide between install, abort and cancel.
        mDownloadBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // An absent extra yields 0, which the > 0 test rejects. Ids not in
                    // mDownloadPackages, for example downloads enqueued by other apps or
                    // superseded by a re-download, are ignored.
                    long downloadCompletedId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    if(downloadCompletedId > 0 && mDownloadPackages.containsValue(downloadCompletedId)) {
                        Set<Map.Entry<String, Long>> entries = mDownloadPackages.entrySet();
                        String packagename = null;
                        for(Map.Entry<String,Long> entry :entries){
                            if(entry.getValue().equals(downloadCompletedId)){
                                packagename = entry.getKey();
                                break;
                            }
                        }
                        if(packagename != null) {
                            // Removing the entry first stops the polling loop from querying this
                            // id again. It also clears the request guard, so a new requestDownload
                            // for the package is accepted.
                            mDownloadPackages.remove(packagename);
                            m3DRequestDownload.remove(packagename);
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(downloadCompletedId);
                            Cursor c = null;
                            try {
                                c = mDownloadManager.query(query);
                                // An empty cursor means DownloadManager no longer has the row,
                                // which happens when the download was removed. This is reported to
                                // the callback as NotInstalled.
                                if (c.moveToFirst()) {
                                    int columnIndex = c
                                            .getColumnIndex(DownloadManager.COLUMN_STATUS);
                                    int columnApk = c
                                            .getColumnIndex(DownloadManager.COLUMN_TITLE);
                                    int columndownloadId = c
                                            .getColumnIndex(DownloadManager.COLUMN_ID);
                                    if (DownloadManager.STATUS_SUCCESSFUL == c
                                            .getInt(columnIndex)) {
                                        // The store listener hears about the download (code 220)
                                        // before any install starts. Its exceptions are swallowed
                                        // so that the install path below still runs.
                                        if (m3DCallbacks != null && m3DCallbacks.size() > 0) {
                                            IStoreResultListener l = m3DCallbacks.get(packagename);
                                            if(l != null) {
                                                try {
                                                    l.done(220, "download success");
                                                }catch(Exception e){}
                                            }
                                        }

                                        mPackageDownloadSpeed.remove(packagename);

                                        Long downloadId = c.getLong(columndownloadId);
                                        // Recorded so that getDownloadPercent can report SUCCESS
                                        // while the file still exists.
                                        mDownloadedPackages.put(packagename, downloadCompletedId);
                                        String uri = c
                                                .getString(c
                                                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                        // With no local file there is nothing to install. The
                                        // early return still runs the finally block, which closes
                                        // the cursor.
                                        if (uri == null) {
                                            return;
                                        }
                                        String uriString = Uri.parse(uri).getPath();
                                        String appid = mAppids.get(packagename);
                                        if (appid != null) {
                                            // With INSTALL_PACKAGES the callback gets Installing
                                            // and the file is installed silently. Without it, the
                                            // callback gets InstallFileReady with the file URI.
                                            // With no callback registered, the system installer is
                                            // opened directly, with FLAG_ACTIVITY_NEW_TASK,
                                            // because the receiver's context is not an activity.
                                            // If mAppids has no app id for the package, the file
                                            // just stays downloaded.
                                            boolean hasPermission = hasInstallPermission(mAppContext);
                                            IProgressStateCallback callback = mPackageHelperCallbacks
                                                    .get(appid);
                                            if (callback != null) {
                                                if (hasPermission) {
                                                    callback.onStateChanged(AppState_Installing, 0, 0, Uri
                                                            .parse("file://" + uriString));
                                                } else {
                                                    callback.onStateChanged(AppState_InstallFileReady, 0, 0, Uri
                                                            .parse("file://" + uriString));
                                                }

                                                if (hasPermission) {
                                                    String title = c
                                                            .getString(columnApk);
                                                    silentInstall(context, uriString,
                                                            packagename, title);
                                                }
                                            } else {
                                                if (!hasPermission) {
                                                    promptInstall(context, Uri
                                                            .parse("file://" + uriString), true);
                                                } else {
                                                    String title = c
                                                            .getString(columnApk);
                                                    silentInstall(context, uriString,
                                                            packagename, title);
                                                }
                                            }
                                        }
                                    } else {
                                        // Any finished status other than successful, such as
                                        // failed, is reported through onAbort instead of a state
                                        // change.
                                        String appid = mAppids.get(packagename);
                                        if (appid != null) {
                                            IProgressStateCallback callback = mPackageHelperCallbacks
                                                    .get(appid);
                                            if (callback != null) {
                                                callback.onAbort(new Throwable(
                                                        "Download Failed"));
                                            }
                                        }
                                    }
                                } else {
                                    Log.d(TAG, "download canceled");
                                    String appid = mAppids.get(packagename);
                                    if (appid != null) {
                                        IProgressStateCallback callback = mPackageHelperCallbacks
                                                .get(appid);
                                        if (callback != null) {
                                            callback.onStateChanged(AppState_NotInstalled, 0, 0, null);
                                        }
                                    }
                                }
                            } catch (Exception e){
                                Log.e(TAG, "onReceive:" + e.getStackTrace());
                            } finally {
                                if (c  != null){
                                    c.close();
                                }
                            }
                        }
                    }
                }
            }
        };

        // Reacts to package installs and removals. Installs that came from this helper's own
        // downloads get a notification and have their APK deleted. Any package with a known app id
        // then has its callback completed and released.
        mPackageBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    // The broadcast data is a package: URI, and its scheme-specific part is the
                    // bare package name.
                    String packageName = intent.getData().getSchemeSpecificPart();
                    Log.d("PackageDebug", "" + packageName + ":Successfully installed");
                    // Only packages with an enqueue id get the success notification and file
                    // cleanup. Removing the id makes getAppDownloadState report NotRequestDownload
                    // for this package afterwards.
                    Long packageDownloadId = mPackageEnqueueIds.get(packageName);
                    if(packageDownloadId != null) {
                        mPackageEnqueueIds.remove(packageName);
                        ApplicationInfo ai = null;
                        try {
                            ai = mPackageManager.getApplicationInfo(
                                    packageName, 0);
                        } catch (NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // Falls back to the package name as the title when the application info
                        // cannot be read.
                        CharSequence applicationName = packageName;
                        if(ai != null) {
                            applicationName = mPackageManager.getApplicationLabel(ai);
                        }
                        Drawable icon = mPackageManager.getApplicationIcon(ai);
                        CharSequence message = "Successfully installed.";
                        NotificationManager notificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        Intent notificationIntent = mPackageManager
                                .getLaunchIntentForPackage(packageName);
                        PendingIntent appIntent = null;
                        // Apps without a launcher activity get a notification with no tap action.
                        if (notificationIntent != null) {
                            notificationIntent
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appIntent = PendingIntent.getActivity(
                                    context, 0, notificationIntent, 0);
                        }
                        Notification notification;
                        // setColor exists only from API 21, hence the two builder chains.
                        if (Build.VERSION.SDK_INT >= 21) {
                            notification = new Notification.Builder(context)
                                    .setAutoCancel(true)
                                    .setContentTitle(applicationName)
                                    .setContentText(message)
                                    .setContentIntent(appIntent)
                                    .setLargeIcon(drawableToBitmap(icon))
                                    .setSmallIcon(R.drawable.viveport_vive_notification)
                                    .setColor(Color.argb(0, 0, 181, 226))
                                    .setWhen(System.currentTimeMillis())
                                    .build();
                        } else {
                            notification = new Notification.Builder(context)
                                    .setAutoCancel(true)
                                    .setContentTitle(applicationName)
                                    .setContentText(message)
                                    .setContentIntent(appIntent)
                                    .setLargeIcon(drawableToBitmap(icon))
                                    .setSmallIcon(R.drawable.viveport_vive_notification)
                                    .setWhen(System.currentTimeMillis())
                                    .build();
                        }
                        // The local broadcast manager is a static on MultiCardList and may be
                        // unset, hence the null check.
                        if(MultiCardList.localBroadcastManager != null) {
                            MultiCardList.localBroadcastManager.sendBroadcast(new Intent(LOCAL_UPDATE));
                        }

                        // Uses the package name as tag and id 0, the same pair as
                        // showInstallNotification, so this notification replaces the installing
                        // notification for the package.
                        notificationManager.notify(packageName, 0, notification);
                        // Same path that download() used as the destination: the app's external
                        // Downloads directory plus the package name.
                        deleteFile(context.getExternalFilesDir(
                                Environment.DIRECTORY_DOWNLOADS)
                                + File.separator
                                + packageName);
                    }

                    // Sends Updated and then onComplete, and drops both the callback and the
                    // mapping. A screen that wants further updates must register again through
                    // setAppCallback.
                    String appid = mAppids.get(packageName);
                    if(appid != null) {
                        IProgressStateCallback callback = mPackageHelperCallbacks.get(appid);
                        if (null != callback) {
                            callback.onStateChanged(AppState_Updated, 0, 0, null);
                            callback.onComplete(0);
                            mPackageHelperCallbacks.remove(appid);
                        }
                        mAppids.remove(packageName);
                    }
                }  else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
                    // Clearing the downloaded marker stops getDownloadPercent from reporting
                    // SUCCESS for an app that is gone.
                    String packageName = intent.getData().getSchemeSpecificPart();
                    if(mDownloadedPackages != null && mDownloadedPackages.containsKey(packageName)){
                        mDownloadedPackages.remove(packageName);
                    }

                    String appid = mAppids.get(packageName);
                    if(appid != null) {
                        IProgressStateCallback callback = mPackageHelperCallbacks.get(appid);
                        if (null != callback) {
                            callback.onComplete(0);
                            mPackageHelperCallbacks.remove(appid);
                        }
                        mAppids.remove(packageName);
                    }
                }
            }
        };

        // addDataScheme("package") is needed, because package broadcasts carry package: data and a
        // filter without a scheme would not match them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        mAppContext.registerReceiver(mPackageBroadcastReceiver, intentFilter);

        mAppContext.registerReceiver(mDownloadBroadcastReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Fetches the purchased apps in pages of 1000. The callback passes itself again with the
        // newest page token whenever a page comes back full. For example, 2300 purchases take
        // three calls: 1000, 1000, then 300, which ends the chain.
        final DgmFacade dgm = (DgmFacade) FacadeManager.get(mAppContext, 3);
        final RequestOptions options = RequestManager.createOptions(mAppContext, RequestOptions.Priority.High);
        IDgmCallback igmCallback = new IDgmCallback() {

            @Override
            public void onSuccess(DgmUserApps response) {
                if(response.getAppItems().size() != 0) {
                    mAppPurchasedPageToken = response.getPageToken();
                    mAppPurchased.addAll(response.getAppItems());
                }
                Log.d(TAG, "init mAppPurchased size = " + mAppPurchased.size());
                Log.d(TAG, "init response.getAppItems().size() = " + response.getAppItems().size());
                // Exactly 1000 items means more may follow. When the total is an exact multiple of
                // 1000, the extra call returns an empty page, which adds nothing and ends the
                // chain.
                if(response.getAppItems().size() == 1000){
                    mDgmFilter.setPageToken(mAppPurchasedPageToken);
                    dgm.getUserApps(mAppContext, mDgmFilter, options, this);
                }
            }

            @Override
            public void onFailure(Throwable errmsg) {
                Log.e(TAG, "get purchased apps failed");
            }
        };
        mDgmFilter.setPageLimit(1000);
        dgm.getUserApps(mAppContext, mDgmFilter, options, igmCallback);
    }

    public static void promptInstall(Context context, Uri uri) {
        promptInstall(context, uri, false);
    }

    /**
     * Does nothing while a registered 3D activity is on top. From API 24 a file URI cannot be
     * handed to another app, so the path is wrapped in a FileProvider content URI with read
     * permission granted. setFlags, not addFlags, is used for NEW_TASK, so it runs before the
     * grant flag is added.
     */
    public static void promptInstall(Context context, Uri uri, boolean removeMask) {
        if(isIn3DMode(context)) {
            return;
        }
        if(context != null && uri != null) {
            try {
                Intent install = new Intent(android.content.Intent.ACTION_VIEW);
                if (removeMask) {
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // For Android 7.0
                if (Build.VERSION.SDK_INT >= 24) {
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri contentUri = FileProvider.getUriForFile(context, "com.htc.vpc.fileprovider", new File(uri.getPath()));
                    install.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    context.startActivity(install);
                } else {
                    install.setDataAndType(uri, "application/vnd.android.package-archive");
                    context.startActivity(install);
                }
            } catch (Exception e) {
                Log.e(TAG, "Fail to open install dialog");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "Null context or Uri, failed to install app.");
        }
    }

    /**
     * Returns the parameter types of a public method with the given name, so installPackage can be
     * found on the runtime PackageManager class without knowing its signature. The loop does not
     * stop at the first match, so with overloads the last one in getMethods order wins, and that
     * order is unspecified. It returns null when no method matches.
     */
    private static Class<?>[] getParamTypes(Class<?> cls, String mName) {
        Class<?>[] cs = null;
        Method[] mtd = cls.getMethods();
        for (int i = 0; i < mtd.length; i++) {
            if (!mtd[i].getName().equals(mName)) {
                continue;
            }
            cs = mtd[i].getParameterTypes();
        }
        return cs;
    }

    /**
     * Lazy singleton guarded by the class lock. The context is used only on the first call, and
     * later callers get the existing instance whatever context they pass.
     */
    public static PackageHelper getInstance(Context ctx) {
        synchronized (PackageHelper.class) {
            if (sPackageHelper != null) {
                return sPackageHelper;
            }
            sPackageHelper = new PackageHelper(ctx);
            return sPackageHelper;
        }
    }

    /**
     * Asynchronous: mEctags stays as it was until the service answers, and on failure only a log
     * line is written. requestDownload covers the null case by fetching the tags itself before
     * continuing.
     */
    void updateEctags() {
        ProfiletagFacade profiletagFacade = ProfiletagFacade.getInstance(mAppContext);
        profiletagFacade.getProfiletag(new IProfiletagCallback() {
            @Override
            public void onSuccess(ProfiletagResponse response) {
                mEctags = response.getEctags();
                Log.d(TAG, "Ectags : " + String.valueOf(mEctags));
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "Ectag : update failed");
            }
        });
    }

    /**
     * Draws the drawable at its intrinsic size. Opaque drawables use RGB_565 and anything with
     * transparency uses ARGB_8888. createBitmap requires a positive width and height, so the
     * drawable must have intrinsic dimensions.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height =drawable.getIntrinsicHeight();
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap m_bitmap = Bitmap.createBitmap(width, height, config);
        Canvas m_canvas = new Canvas(m_bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(m_canvas);
        return m_bitmap;
    }

    /**
     * Holds the class lock so that getInstance cannot hand out the instance being torn down. After
     * sSperHelper is cleared, the next getInstance builds a new instance with new receivers, while
     * the static maps keep their contents.
     */
    public void destroy() {
        synchronized (PackageHelper.class) {
            mAppContext.unregisterReceiver(mPackageBroadcastReceiver);
            mAppContext.unregisterReceiver(mDownloadBroadcastReceiver);
            mHandlerThread.quit();
            sPackageHelper = null;
        }
    }

    /**
     * Must be paired with afterPurchase for the same name, otherwise getAppState keeps answering
     * Loading. The callback gets Loading at once, with -1 byte counts.
     */
    public void beforePurchase(String packageName, IProgressStateCallback callback) {
        mPurchasingPackages.add(packageName);
        callback.onStateChanged(App_State_Loading, -1, -1, null);
    }

    public void afterPurchase(String packageName) {
        mPurchasingPackages.remove(packageName);
    }

    /**
     * Same pairing rule as beforePurchase. downloadAndInstall calls this first and calls
     * afterRequestDownload on every path through its callbacks.
     */
    public void beforeRequestDownload(String packageName, IProgressStateCallback callback) {
        mRequestingDownloadPackages.add(packageName);
        callback.onStateChanged(App_State_Loading, -1, -1, null);
    }

    public void afterRequestDownload(String packageName) {
        mRequestingDownloadPackages.remove(packageName);
    }

    /**
     * Entry point for store listener clients. A duplicate call for a package already in
     * m3DRequestDownload returns without any listener call. When the tags are not loaded yet, it
     * fetches them first and continues with makeDownload only on success.
     */
    public void requestDownload(final String appId, final String title, final String packageName, final IStoreResultListener listener) {
        if (m3DRequestDownload.contains(packageName)) {
            return;
        }
        m3DRequestDownload.add(packageName);
        if (mEctags == null) {
            ProfiletagFacade profiletagFacade = ProfiletagFacade.getInstance(mAppContext);
            profiletagFacade.getProfiletag(new IProfiletagCallback() {
                @Override
                public void onSuccess(ProfiletagResponse response) {
                    mEctags = response.getEctags();
                    Log.d(TAG, "Ectags : " + String.valueOf(mEctags));
                    makeDownload(appId, title, packageName, listener);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    try {
                    // The failure is reported as -210 with the app id prefixed, and then the guard
                    // is released so that a later request can retry.
                    listener.done(-210, appId + ":" + "Ectag : update failed");
                        m3DRequestDownload.remove(packageName);
                        Log.e(TAG, "Ectag : update failed");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            makeDownload(appId, title, packageName, listener);
        }
    }

    /**
     * Chains three asynchronous steps. It asks the update service for the first UpdateInfo whose
     * action is "update", asks the file transfer service to resolve that files URL, and enqueues
     * the first resolved HTTP URL without a Wi-Fi restriction. Each failure step reports -210 to
     * the listener and releases the request guard.
     */
    public void makeDownload(final String appId, final String title, final String packageName, final IStoreResultListener listener) {
        Log.d(TAG, "start to download file for packagename " + packageName);
        UpdateServiceFacade.getInstance(mAppContext).getsUpdateServiceUpdate(
                mAppContext, mEctags, appId, 0, new IUpdateServiceCallback() {
                    @Override
                    public void onSuccess(UpdateServiceResponse response) {
                        String targetFileUrl = null;
                        for (UpdateInfo updateinfo : response.getUpdateInfo()) {
                            if ("update".equals(updateinfo.getAction())) {
                                targetFileUrl = updateinfo.getFilesUrl();
                                break;
                            }
                        }
                        if (targetFileUrl != null) {
                            FileTransferFacade fileTransferFacade = FileTransferFacade.getInstance(mAppContext);
                            fileTransferFacade.getsFileDownload(mAppContext, targetFileUrl, new IFileTransferCallback() {
                                @Override
                                public void onSuccess(FileTransferResponse response) {
                                    if (response.getPaths().size() > 0) {
                                        try {
                                            // The listener is stored before done(210) so that the
                                            // completion receiver and the silent install observer
                                            // can report to it later. If done throws, the listener
                                            // and the guard are removed again and the download is
                                            // not enqueued.
                                            m3DCallbacks.put(packageName, listener);
                                            listener.done(210, appId + ":" + "get url and start to download");
                                            String url = response.getPaths().get(0).getHttpDownloadURL();
                                            // Without this mapping the completion receiver would
                                            // skip installing this package entirely.
                                            mAppids.put(packageName, appId);
                                            download(url, title, packageName, false);
                                        } catch (RemoteException e) {
                                            m3DCallbacks.remove(packageName);
                                            m3DRequestDownload.remove(packageName);
                                            Log.e(TAG, "listener call failed");
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    try {
                                        listener.done(-210, appId + ":" + "get url, but download failed");
                                        m3DRequestDownload.remove(packageName);
                                        Log.e(TAG, "DownloadURL : failed.");
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            try {
                                listener.done(-210, appId + ":" + "no targetFileUrl!");
                                m3DRequestDownload.remove(packageName);
                                Log.e(TAG, "no targetFileUrl!");
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        try {
                            listener.done(-210, appId + ":" + "Getting FileUrl failed.");
                            m3DRequestDownload.remove(packageName);
                            Log.e(TAG, "Getting FileUrl failed.");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Runs the same guarded flow as requestDownload and shares the same guard list, so either call
     * blocks the other for the same package. The install itself is not started here. It follows
     * from the completion receiver, which installs silently when permitted and otherwise opens the
     * system installer.
     */
    public void requestDownloadAndInstall(final String appId, final String title, final String packageName, final IStoreResultListener listener) {
        if (m3DRequestDownload.contains(packageName)) {
            return;
        }
        m3DRequestDownload.add(packageName);
        if (mEctags == null) {
            ProfiletagFacade profiletagFacade = ProfiletagFacade.getInstance(mAppContext);
            profiletagFacade.getProfiletag(new IProfiletagCallback() {
                @Override
                public void onSuccess(ProfiletagResponse response) {
                    mEctags = response.getEctags();
                    Log.d(TAG, "Ectags : " + String.valueOf(mEctags));
                    makeDownload(appId, title, packageName, listener);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    try {
                        listener.done(-210, appId + ":" + "Ectag : update failed");
                        m3DRequestDownload.remove(packageName);
                        Log.e(TAG, "Ectag : update failed");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            makeDownload(appId, title, packageName, listener);
        }
    }


    /**
     * One snapshot of a DownloadManager row. Each setter returns the value it stored.
     */
    final class MyResult {
        private int bytes_downloaded;
        private int bytes_total;
        private long last_mod;

        public MyResult(){
        }

        public int setBytesDownloaded(int downloaded){
            bytes_downloaded = downloaded;
            return downloaded;
        }

        public int setBytesTotal(int total){
            bytes_total = total;
            return total;
        }

        public long setLastMod(long mod) {
            last_mod = mod;
            return mod;
        }

        public int getBytesDownloaded(){
            return bytes_downloaded;
        }

        public int getBytesTotal(){
            return bytes_total;
        }

        public long getLastMod() {
            return last_mod;
        }
    }

    /**
     * Fills myResult and returns true only when the row exists and its local file is already on
     * disk. It returns false before the file appears, after the file is deleted, and on any
     * exception, such as parsing a missing local URI. The cursor is closed in every case.
     */
    public boolean queryDownloadProgress(long id, MyResult myResult){
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = null;
        try {
            c = mDownloadManager.query(query);

            if( c!= null && c.moveToFirst()) {
                int downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                File file = new File(Uri.parse(uri).getPath());
                if(file.exists()) {
                    Log.d("PackageDebug", "file exists");
                } else {
                    Log.d("PackageDebug", "file not exists");
                    return false;
                }

                int total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long mod = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));

                myResult.setLastMod(mod);
                myResult.setBytesDownloaded(downloaded);
                myResult.setBytesTotal(total);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "queryDownloadProgress:" + e.getStackTrace());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * True only when the setting is Wi-Fi only (1) and needRemindDownload found Wi-Fi connected
     * (0). For example, with only mobile data and the setting at 1, the user is asked. If they
     * continue, this receives 1 and returns false, so the download may use mobile data.
     */
    public boolean isDownloadOnlyViaWIfi(int needRemindDownload) {
        final SharedPreferences preferences = mAppContext.getSharedPreferences(PackageHelper.CONFIG, 0);
        int defaultWifi = -1;
        int wifiOnly = preferences.getInt(KEY_DOWNLOAD_VIA_WIFI_ONLY, defaultWifi);
        if(wifiOnly == 1 && needRemindDownload == 0){
            return true;
        }
        return false;
    }

    // 0: Wi-Fi connected, or mobile data allowed by the setting
    // 1: only mobile data connected while the setting asks for Wi-Fi only
    // -1: otherwise
    public int needRemindDownload() {
        int needRemindDownload = 0;
        ConnectivityManager connMgr = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        State wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        State mobileData = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        // A worked case: with Wi-Fi connected the result is 0 whatever the setting. With only
        // mobile data and an unset setting (-1), neither branch returns, so the result falls
        // through to -1, as it does when nothing is connected.
        if (wifi != State.CONNECTED) {
            if (mobileData == State.CONNECTED) {
                final SharedPreferences preferences = mAppContext.getSharedPreferences(PackageHelper.CONFIG, 0);
                int defaultWifi = -1;
                int wifiOnly = preferences.getInt(KEY_DOWNLOAD_VIA_WIFI_ONLY, defaultWifi);
                if(wifiOnly == 0) { //download via mobile network
                    return needRemindDownload;
                } else if(wifiOnly == 1) { //only via wifi
                    needRemindDownload = 1;
                    return needRemindDownload;
                }
            }
            needRemindDownload = -1;
        }
        return needRemindDownload;
    }

    /**
     * Deletes only a regular file. A missing path or a directory returns false without touching
     * anything.
     */
    public boolean deleteFile(String pathstr){
        File file = new File(pathstr);
        if(file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Returns -1 until the polling loop has two samples with different byte counts for the
     * package. After that it returns the most recent speed in MB/s.
     */
    public float getDownloadSpeed(String packagename) {

        float speed = -1;
        if(mPackageDownloadSpeed.containsKey(packagename)) {
            speed = mPackageDownloadSpeed.get(packagename);
        }
        return speed;
    }

    /**
     * Routes progress for this package to the callback under FakeYoukuAppId. Any earlier callback
     * under that key is removed first, even when the new callback is null.
     */
    public void youkuDownload(String url, String title, String packagename, boolean visibleInDownloadsUi, boolean isOnlyViaWifi, IProgressStateCallback callback) {
        mAppids.put(packagename, FakeYoukuAppId);
        synchronized (mPackageHelperCallbacks) {
            mPackageHelperCallbacks.remove(FakeYoukuAppId);
            if (callback != null) {
                mPackageHelperCallbacks.put(FakeYoukuAppId, callback);
            }
        }
        download(url, title, packagename, visibleInDownloadsUi, isOnlyViaWifi);
    }

    /**
     * Enqueues an APK download into the app's external Downloads directory, using the package name
     * as the file name. It records the id in both id maps and restarts polling after 200 ms. With
     * install permission the download notification is VISIBLE. Without it, the notification is
     * VISIBLE_NOTIFY_COMPLETED, which keeps it after completion.
     */
    void download(String url, String title, String packagename, boolean visibleInDownloadsUi, boolean isOnlyViaWifi) {

        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setMimeType("application/vnd.android.package-archive");
        request.setDescription("from Viveport");
        request.setTitle(title);
        if(isOnlyViaWifi){
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }

        boolean hasPermission = hasInstallPermission(mAppContext);
        if(hasPermission) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        } else {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setVisibleInDownloadsUi(visibleInDownloadsUi);
        request.setDestinationInExternalFilesDir(mAppContext, Environment.DIRECTORY_DOWNLOADS,
                packagename);

        // Downloading the same package again overwrites both ids. The older download's completion
        // then no longer matches mDownloadPackages and is ignored by the receiver.
        long id = mDownloadManager.enqueue(request);
        mPackageEnqueueIds.put(packagename, id);
        mDownloadPackages.put(packagename, id);

        // Removing any pending poll first keeps a single polling chain running however many
        // downloads are enqueued.
        mHandler.removeMessages(DOWNLOADING);
        mHandler.sendEmptyMessageDelayed(DOWNLOADING, 200);
    }

    /**
     * Downloads started through this overload are hidden from the system Downloads UI.
     */
    public void download(String url, String title, String packagename, boolean isOnlyViaWifi) {
        download(url, title, packagename, false, isOnlyViaWifi);
    }

    /**
     * Uses only the first app of the content. The removals and puts happen under the map lock
     * shared with youkuDownload and uninstall. With a null callback the previous callback is
     * dropped and no package mapping is added.
     */
    public void setAppCallback(CmsContent cmscontents, IProgressStateCallback callback) {
        String appid = cmscontents.getApps().get(0).getID();
        synchronized (mPackageHelperCallbacks) {
            mAppids.remove(appid);
            mPackageHelperCallbacks.remove(appid);
            if (callback != null) {
                mAppids.put(cmscontents.getApps().get(0).getPackageName(), appid);
                mPackageHelperCallbacks.put(appid, callback);
            }
        }
    }

    /**
     * A null content is ignored. Only the callback is dropped and the package mapping stays, so
     * receivers still find the app id but no longer find a callback.
     */
    public void removeAppCallback(CmsContent cmscontents) {
        if (cmscontents == null) {
            return;
        }
        String appid = cmscontents.getApps().get(0).getID();
        synchronized (mPackageHelperCallbacks) {
            mPackageHelperCallbacks.remove(appid);
        }
    }

    /**
     * Asks before downloading only when needRemindDownload returns 1, and only if the fragment is
     * still attached. Otherwise nothing happens. Continue starts the download without a Wi-Fi
     * restriction, while Later or cancel make the fragment refresh its state. Results 0 and -1
     * skip the dialog and go straight to downloadAndInstall.
     */
    public void preDownloadAndInstall(Fragment fragment, CmsContent cmscontents, IProgressStateCallback callback) {
        PackageHelper helper = PackageHelper.getInstance(mAppContext);
        int result = helper.needRemindDownload();
        if(result == 1){
            if(fragment != null && fragment.isAdded()){
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(R.string.wifi_off);
                builder.setMessage(R.string.wifi_dialog_remind_text);
                builder.setPositiveButton(R.string.continue_download, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isOnlyViaWifi = helper.isDownloadOnlyViaWIfi(result);
                        downloadAndInstall(cmscontents, callback, isOnlyViaWifi);
                    }
                });
                builder.setNegativeButton(R.string.download_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((DetailPageFragment)fragment).getAppState();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((DetailPageFragment)fragment).getAppState();
                    }
                });
                builder.show();
            }
        } else {
            boolean isOnlyViaWifi = helper.isDownloadOnlyViaWIfi(result);
            downloadAndInstall(cmscontents, callback, isOnlyViaWifi);
        }
    }

    /**
     * Reports Loading at once through beforeRequestDownload, then resolves the file URL through
     * the update and file transfer services, as makeDownload does, and enqueues it. Progress then
     * comes from the polling loop. Each failure releases the request flag and reports NotInstalled
     * with -1 byte counts.
     */
    public void downloadAndInstall(final CmsContent cmscontents, IProgressStateCallback callback, boolean isOnlyViaWifi) {
        final String appid = cmscontents.getApps().get(0).getID();
        final String packagename = cmscontents.getApps().get(0).getPackageName();
        final String title = cmscontents.getApps().get(0).getTitle().get(0);

        mAppids.put(packagename, appid);
        setAppCallback(cmscontents, callback);

        Log.d(TAG, "start to download file for packagename " + packagename);
        beforeRequestDownload(cmscontents.getApps().get(0).getPackageName(), callback);
        UpdateServiceFacade.getInstance(mAppContext).getsUpdateServiceUpdate(
                mAppContext, mEctags, appid, 0, new IUpdateServiceCallback() {
                    @Override
                    public void onSuccess(UpdateServiceResponse response) {
                        String targetFileUrl = null;
                        for (UpdateInfo updateinfo : response.getUpdateInfo()) {
                            if ("update".equals(updateinfo.getAction())) {
                                targetFileUrl = updateinfo.getFilesUrl();
                                break;
                            }
                        }
                        if (targetFileUrl != null) {
                            FileTransferFacade fileTransferFacade = FileTransferFacade.getInstance(mAppContext);
                            fileTransferFacade.getsFileDownload(mAppContext, targetFileUrl, new IFileTransferCallback() {
                                @Override
                                public void onSuccess(FileTransferResponse response) {
                                    if (response.getPaths().size() > 0) {
                                        String url = response.getPaths().get(0).getHttpDownloadURL();
                                        download(url, title, packagename, isOnlyViaWifi);
                                    }
                                    afterRequestDownload(cmscontents.getApps().get(0).getPackageName());
                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    Log.e(TAG, "DownloadURL : failed.");
                                    String packageName = cmscontents.getApps().get(0).getPackageName();
                                    afterRequestDownload(packageName);
                                    // Looks up the callback through package and app id instead of
                                    // using the captured one. A callback swapped in through
                                    // setAppCallback gets the failure, and after removeAppCallback
                                    // no one is told.
                                    IProgressStateCallback callback = mPackageHelperCallbacks.get(mAppids.get(packageName));
                                    if (callback != null) {
                                        callback.onStateChanged(AppState_NotInstalled, -1, -1, null);
                                    }
                                }
                            });
                        } else {
                            Log.e(TAG, "no targetFileUrl!");
                            String packageName = cmscontents.getApps().get(0).getPackageName();
                            afterRequestDownload(packageName);
                            IProgressStateCallback callback = mPackageHelperCallbacks.get(mAppids.get(packageName));
                            if (callback != null) {
                                callback.onStateChanged(AppState_NotInstalled, -1, -1, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.e(TAG, "Getting FileUrl failed.");
                        String packageName = cmscontents.getApps().get(0).getPackageName();
                        afterRequestDownload(packageName);
                        IProgressStateCallback callback = mPackageHelperCallbacks.get(mAppids.get(packageName));
                        if (callback != null) {
                            callback.onStateChanged(AppState_NotInstalled, -1, -1, null);
                        }
                    }
                });
    }

    /**
     * Registers the callback and package mapping before starting the system uninstall screen, so
     * the package-removed receiver can call onComplete. With a null context only the registration
     * happens.
     */
    public void uninstall(Context ctx, CmsContent cmscontents, IProgressStateCallback callback) {
        final String appid = cmscontents.getApps().get(0).getID();
        synchronized (mPackageHelperCallbacks) {
            mPackageHelperCallbacks.put(appid, callback);
        }
        final String packagename = cmscontents.getApps().get(0).getPackageName();
        mAppids.put(packagename, appid);
        if (ctx != null) {
            Intent deleteIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            deleteIntent.setData(android.net.Uri.parse("package:"
                    + packagename));
            deleteIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            ctx.startActivity(deleteIntent);
        }
    }

    /**
     * A user who is not signed in is answered NotPurchased at once. Otherwise purchased apps are
     * fetched in pages of 1000 starting from the last stored token, and the search over all
     * accumulated entries runs once a page comes back with fewer than 1000 items.
     */
    public void checkAppPurchased(final CmsContent cmscontents, final IQueryStateCallback callback) {
        AccountFacade account = (AccountFacade) FacadeManager.get(
                mAppContext, 0);
        if (account.hasSignedIn(mAppContext) == false && callback != null) {
            callback.onSuccess(AppState_NotPurchased);
            return;
        }

        final DgmFacade dgm = (DgmFacade) FacadeManager.get(
                mAppContext, 3);
        final RequestOptions options = RequestManager.createOptions(mAppContext, RequestOptions.Priority.High);
        IDgmCallback igmCallback = new IDgmCallback() {

            @Override
            public void onSuccess(DgmUserApps response) {
                if(response.getAppItems().size() != 0) {
                    mAppPurchasedPageToken = response.getPageToken();
                    mAppPurchased.addAll(response.getAppItems());
                }
                Log.d(TAG, "mAppPurchased size = " + mAppPurchased.size());
                Log.d(TAG, "response.getAppItems().size() = " + response.getAppItems().size());
                if (response.getAppItems().size() != 1000) {
                    boolean hasExpiredDay = false;
                    boolean found = false;
                    // A matching entry without an expire day settles the answer and stops the
                    // loop. Example: [A with expire day, A without] gives NotInstalled, and [A
                    // with expire day] alone gives Subscribed. No match gives NotPurchased.
                    for (DgmUserApp app : mAppPurchased) {
                        if (cmscontents.getAppIDs().get(0).equals(app.getAppID())) {
                            found = true;
                            if (app.hasExpireDay()) {
                                hasExpiredDay = true;
                            } else {
                                hasExpiredDay = false;
                                break;
                            }
                        }
                    }

                    if (found) {
                        if (hasExpiredDay) {
                            callback.onSuccess(App_State_Subscribed);
                        } else {
                            callback.onSuccess(AppState_NotInstalled);
                        }
                    } else {
                        callback.onSuccess(AppState_NotPurchased);
                    }
                } else {
                    mDgmFilter.setPageToken(mAppPurchasedPageToken);
                    dgm.getUserApps(mAppContext, mDgmFilter, options, this);
                }
            }

            @Override
            public void onFailure(Throwable errmsg) {
                // Chooses the toast before passing the failure on. Power-save mode with under 15
                // percent battery shows the low-battery text, power-save mode otherwise shows the
                // power-mode text, and outside power-save mode the no-server text is shown.
                if(CommonUtil.isPowerSaveMode(mAppContext)) {
                    if(CommonUtil.getCurrentBarreryPercent(mAppContext) < 15) {
                        Toast.makeText(mAppContext, mAppContext.getString(R.string.battery_lower), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mAppContext, mAppContext.getString(R.string.power_mode_on), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mAppContext, mAppContext.getString(R.string.msg_no_server), Toast.LENGTH_LONG).show();
                }

                callback.onFailure(errmsg);
            }
        };

        // Reusing the stored token continues after the pages already held in mAppPurchased, rather
        // than fetching them again.
        mDgmFilter.setPageLimit(1000);
        if(mAppPurchasedPageToken != null) {
            mDgmFilter.setPageToken(mAppPurchasedPageToken);
        }
        dgm.getUserApps(mAppContext, mDgmFilter, options, igmCallback);
    }

    /**
     * Picks one state per call. Example: installed, enabled and with a finished download gives
     * UpdateFileReady. Installed with no download gives a version comparison in checkAppUpdated.
     * Not installed, not flagged and not downloaded falls through to the network purchase check,
     * which answers asynchronously.
     */
    public void getAppState(CmsContent cmscontents, IQueryStateCallback callback) {

        if (isAppInstalled(cmscontents)) {
            if (isAppEnabled(cmscontents)) {
                int downloadState = getAppDownloadState(cmscontents);
                if (downloadState == AppState_InstallFileReady) {
                    callback.onSuccess(AppState_UpdateFileReady);
                } else if (downloadState == AppState_Downloading){
                    callback.onSuccess(AppState_Downloading);
                } else {
                    checkAppUpdated(cmscontents, callback);
                }
            } else {
                callback.onSuccess(AppState_NotEnabled);
            }
        } else {
            if (isPackagePurchasing(cmscontents) || isPackagesRequestingDownload(cmscontents)){
                callback.onSuccess(App_State_Loading);
            } else {
                if (isPackageInstalling(cmscontents)) {
                    callback.onSuccess(AppState_Installing);
                } else {
                    int downloadState = getAppDownloadState(cmscontents);
                    if (downloadState == AppState_InstallFileReady) {
                        callback.onSuccess(AppState_InstallFileReady);
                    } else if (downloadState == AppState_Downloading){
                        callback.onSuccess(AppState_Downloading);
                    } else {
                        checkAppPurchased(cmscontents, callback);
                    }
                }
            }
        }
    }

    /**
     * Each of these CmsContent overloads checks the first app's package name against the matching
     * in-memory list or set. An empty collection returns false before any search.
     */
    public boolean isPackagePurchasing(CmsContent cmscontents) {
        String packageName = cmscontents.getApps().get(0).getPackageName();
        return isPackagePurchasing(packageName);
    }

    public boolean isPackagePurchasing(String packageName) {
        if (mPurchasingPackages == null || mPurchasingPackages.size() == 0) {
            return false;
        }
        return mPurchasingPackages.contains(packageName);
    }

    public boolean isPackageInstalling(CmsContent cmscontents) {
        String packageName = cmscontents.getApps().get(0).getPackageName();
        return isPackageInstalling(packageName);
    }

    public boolean isPackageInstalling(String packageName) {
        if (mInstallingPackages == null || mInstallingPackages.size() == 0) {
            return false;
        }
        return mInstallingPackages.contains(packageName);
    }

    public boolean isPackagesRequestingDownload(CmsContent cmscontents) {
        String packageName = cmscontents.getApps().get(0).getPackageName();
        return isPackagesRequestingDownload(packageName);
    }

    public boolean isPackagesRequestingDownload(String packageName) {
        if (mRequestingDownloadPackages == null || mRequestingDownloadPackages.size() == 0) {
            return false;
        }
        return mRequestingDownloadPackages.contains(packageName);
    }

    /**
     * An app that cannot be found counts as version 0. Example: installed 5 and catalog 7 gives
     * NotUpdated, while equal or lower catalog versions give Updated.
     */
    public void checkAppUpdated(CmsContent cmscontents, IQueryStateCallback callback) {
        int versionCode = 0;
        try {
            String packagename = cmscontents.getApps().get(0).getPackageName();
            PackageInfo packageInfo = mPackageManager
                    .getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            versionCode = packageInfo.versionCode;
        } catch (NameNotFoundException e) {
        }
        if (cmscontents.getApps().get(0).getVersionCode() > versionCode) {
            callback.onSuccess(AppState_NotUpdated);
        } else {
            callback.onSuccess(AppState_Updated);
        }
    }

    /**
     * A package that cannot be found counts as not enabled. Otherwise the answer is
     * ApplicationInfo.enabled.
     */
    private static boolean isAppEnabled(final String packagename) {
        boolean enabled = false;
        ApplicationInfo appInfo = null;
        try {
            appInfo = mPackageManager.getApplicationInfo(packagename, 0);
        } catch (NameNotFoundException e) {
            return enabled;
        }
        enabled = appInfo.enabled;
        return enabled;
    }

    public boolean isAppEnabled(CmsContent cmscontents) {
        final String packageName = cmscontents.getApps().get(0).getPackageName();
        return isAppEnabled(packageName);
    }

    /**
     * Counts a package as installed unless the lookup throws NameNotFoundException.
     */
    public boolean isAppInstalled(final String packagename) {
        boolean installed = true;
        PackageInfo pInfo = null;
        try {
            pInfo = mPackageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public boolean isAppInstalled(CmsContent cmscontents) {
        final String packageName = cmscontents.getApps().get(0).getPackageName();
        return isAppInstalled(packageName);
    }

    public int getAppDownloadState(CmsContent cmscontents) {
        final String packageName = cmscontents.getApps().get(0).getPackageName();
        return getAppDownloadState(packageName);
    }

    /**
     * Only downloads enqueued here are known. A successful row gives InstallFileReady. Any other
     * status (pending, running, paused or failed) gives Downloading. No id, an empty row or an
     * exception gives NotRequestDownload. The package receiver drops the id once the app installs.
     */
    public int getAppDownloadState(String packageName) {
        Long id = mPackageEnqueueIds.get(packageName);
        if (id != null) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            Cursor c = null;
            try {
                c = mDownloadManager.query(query);
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        return AppState_InstallFileReady;
                    } else {
                        return AppState_Downloading;
                    }
                }
            } catch (Exception e){
                Log.e(TAG, "getAppDownloadState:" + e.getStackTrace());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return AppState_NotRequestDownload;
    }

    /**
     * When the enqueued download has finished with a local file, it registers the callback and
     * sends InstallFileReady with the file URI, then returns true. Every other case returns false
     * without a callback.
     */
    public boolean install(CmsContent cmscontents, IProgressStateCallback callback) {
        final String packageName = cmscontents.getApps().get(0).getPackageName();
        Long id = mPackageEnqueueIds.get(packageName);
        if (id != null) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            // The query happens outside the try, so the finally block closes the cursor on every
            // path once the query has returned.
            Cursor c = mDownloadManager.query(query);
            try {
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (uri == null) {
                            return false;
                        }
                        String uriString = Uri.parse(uri).getPath();
                        setAppCallback(cmscontents, callback);
                        callback.onStateChanged(AppState_InstallFileReady, 0, 0, android.net.Uri.parse("file://" + uriString));
                        return true;
                    }
                }
            } finally {
                c.close();
            }
        }
        return false;
    }

    /**
     * Synchronized on the class, so two completions cannot both pass the installing check for one
     * package. An empty path, a package already installing or a missing file leads to nothing at
     * all. Otherwise installPackage is invoked reflectively with the file URI, the observer, flags
     * 2 and this app's package name as installer.
     */
    public static synchronized void silentInstall(final Context context, String filePath, final String packageName, final String title) {
        Log.d("PackageDebug", "silentInstall" + packageName);
        if (!TextUtils.isEmpty(filePath) && (mInstallingPackages == null || !mInstallingPackages.contains(packageName))) {
            File apkFile = new File(filePath);
            if (apkFile.exists()) {
                final PackageManager pm = context.getPackageManager();
                Class<?>[] typeArgs;
                try {
                    final PackageInstallObserver observer = new PackageInstallObserver() {
                        @Override
                        public void packageInstalled(String returnPackageName, int returnCode) throws RemoteException {
                            // On failure the user sees the error notification and any store
                            // listener gets -230. In both outcomes the package leaves the
                            // installing set, and a store listener is removed after it has heard
                            // the result.
                            if(returnCode != INSTALL_SUCCEEDED) {
                                showInstallErrorNotification(context, returnPackageName, title);
                                if (m3DCallbacks != null && m3DCallbacks.containsKey(returnPackageName)) {
                                    m3DCallbacks.get(returnPackageName).done(-230, "install error");
                                }
                            }

                            if (mInstallingPackages != null && mInstallingPackages.size() > 0) {
                                mInstallingPackages.remove(returnPackageName);
                            }

                            if (m3DCallbacks != null && m3DCallbacks.containsKey(returnPackageName)) {
                                if (returnCode == INSTALL_SUCCEEDED) {
                                    m3DCallbacks.get(returnPackageName).done(230, "install success");
                                }
                                m3DCallbacks.remove(returnPackageName);
                            }
                        }
                    };
                    // Marked before showing the notification and invoking, so getAppState reports
                    // Installing meanwhile. Any exception removes the mark again so the install
                    // can be retried.
                    mInstallingPackages.add(packageName);
                    showInstallNotification(context, packageName, title);
                    typeArgs = getParamTypes(pm.getClass(), "installPackage");
                    Method installPackage = pm.getClass().getMethod("installPackage",
                            typeArgs);
                    installPackage.invoke(pm, Uri.fromFile(apkFile), observer,
                            2, context.getPackageName());
                } catch (Exception e) {
                    Log.e(TAG, "silentInstall" + e.getStackTrace());
                    mInstallingPackages.remove(packageName);
                }
            }
        }
    }

    /**
     * Installs an already finished download for a store listener and reports to it: -230 for a
     * missing URI, -100 for an empty path or a missing file, and 100 right after the install call.
     * The observer later sends 100 or -100. No id, no row or an unfinished download gives no
     * listener call. Unlike silentInstall, it does not add the package to the installing set.
     */
    public static void request3DSilentInstall(final Context context, final String packageName, final String title, final IStoreResultListener listener) throws RemoteException {
        Long id = mPackageEnqueueIds.get(packageName);
        if (id != null) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            Cursor c = mDownloadManager.query(query);
            try {
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (uri == null) {
                            listener.done(-230, "uri = null");
                        } else {
                            String filePath = Uri.parse(uri).getPath();
                            if (TextUtils.isEmpty(filePath)) {
                                listener.done(-100, "path is empty");
                            }
                            File apkFile = new File(filePath);
                            if (apkFile.exists()) {
                                final PackageManager pm = context.getPackageManager();
                                Class<?>[] typeArgs;
                                try {
                                    final PackageInstallObserver observer = new PackageInstallObserver() {
                                        @Override
                                        public void packageInstalled(String returnPackageName, int returnCode) throws RemoteException {
                                            if (returnCode != INSTALL_SUCCEEDED) {
                                                showInstallErrorNotification(context, returnPackageName, title);
                                                listener.done(-100, returnPackageName + ": install failed");
                                            }

                                            if (mInstallingPackages != null && mInstallingPackages.size() > 0) {
                                                mInstallingPackages.remove(returnPackageName);
                                            }
                                            if (returnCode == INSTALL_SUCCEEDED) {
                                                listener.done(100, returnPackageName + ": installed");
                                            }
                                        }
                                    };
                                    showInstallNotification(context, packageName, title);
                                    typeArgs = getParamTypes(pm.getClass(), "installPackage");
                                    Method installPackage = pm.getClass().getMethod("installPackage",
                                            typeArgs);
                                    installPackage.invoke(pm, Uri.fromFile(apkFile), observer,
                                            2, context.getPackageName());
                                    listener.done(100, packageName + ":" + "installing");
                                } catch (Exception e) {
                                    Log.e(TAG, "request3DSilentInstall:" + e.getStackTrace());
                                }
                            } else {
                                listener.done(-100, "file not exists");
                            }
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Posts with the package name as tag and id 0. The success notification from the package
     * receiver and the error notification use the same pair, so each replaces this one.
     */
    public static void showInstallNotification(Context context, String packageName, String title) {
        Log.d("PackageDebug", "showInstallNotification:" + packageName);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String message = context.getString(R.string.install_notification_title, title);
        Notification notification = new Notification.Builder(context)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setColor(context.getResources()
                        .getColor(R.color.download_background))
                .setWhen(System.currentTimeMillis())
                .build();
        notificationManager.notify(packageName, 0, notification);
    }

    /**
     * Replaces the installing notification for the package, because the tag and id are the same.
     */
    public static void showInstallErrorNotification(Context context, String packageName, String title) {
        Log.d("PackageDebug", "showInstallErrorNotification:" + packageName);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String message = context.getString(R.string.install_fail_notification);
        Notification notification = new Notification.Builder(context)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_viveport_launcher)
                .setWhen(System.currentTimeMillis())
                .build();
        notificationManager.notify(packageName, 0, notification);
    }

    /**
     * This check decides between silent install and the system installer screen, both in the
     * completion receiver and in download()'s notification mode.
     */
    public static boolean hasInstallPermission(Context context) {
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.INSTALL_PACKAGES);
        return permission ==  PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Polls each active download, sends Downloading with byte counts when the total is known, and
     * updates the speed. It reschedules itself every second while mDownloadPackages is non-empty
     * and stops once the completion receiver has emptied it. Speed example: 5,242,880 bytes more
     * over 2,000 ms gives 2,621,440 bytes per second, divided by 1,048,576, which is 2.5 MB/s.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOADING:
                    if (mDownloadPackages.size() != 0) {
                        for (Map.Entry<String, Long> entry : mDownloadPackages.entrySet()) {
                            String packagename = entry.getKey();
                            Long downloadId = entry.getValue();
                            MyResult cur = new MyResult();
                            final boolean res = queryDownloadProgress(downloadId, cur);
                            if(res) {
                                String appid = mAppids.get(packagename);
                                if(appid != null) {
                                    IProgressStateCallback callback = mPackageHelperCallbacks.get(appid);
                                    if (callback != null && cur.getBytesDownloaded() >= 0
                                            && cur.getBytesTotal() > 0) {
                                        callback.onStateChanged(AppState_Downloading, cur.getBytesDownloaded(), cur.getBytesTotal(), null);
                                    }
                                }

                                MyResult pre = mDownloadSpeed.get(packagename);
                                if (pre != null) {
                                    int curDownloaded = cur.getBytesDownloaded();
                                    int preDownloaded = pre.getBytesDownloaded();
                                    // The continue also skips storing the new sample. The next
                                    // delta is therefore measured from the last sample that moved,
                                    // so a stall is spread over the whole interval instead of
                                    // producing a zero.
                                    if(curDownloaded == preDownloaded) {
                                        continue;
                                    }
                                    float speed = ((float)(curDownloaded - preDownloaded) / (float)
                                            (cur.getLastMod() - pre.getLastMod()) * 1000) / (float) (1024 * 1024);
                                    Log.d("PackageDebug", "speed" + speed + "MB/s");
                                    mPackageDownloadSpeed.put(packagename, speed);
                                    Log.d("mPackageDownloadSpeed", mPackageDownloadSpeed.toString());
                                }
                                mDownloadSpeed.put(packagename, cur);
                            }
                        }
                        mHandler.removeMessages(DOWNLOADING);
                        mHandler.sendEmptyMessageDelayed(DOWNLOADING, 1000);
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * For an active download it returns 0..100, or -1 when the size or file is unknown. For
     * example, 30 MB of 120 MB gives 25.0. A finished download gives SUCCESS, and everything else
     * gives ERROR.
     */
    public float getDownloadPercent(String packageName) {
        float percent = -1;
        boolean downloading = mDownloadPackages.containsKey(packageName);
        mDownloadedPackages.keySet().contains(packageName);
        boolean successDownloaded = mDownloadedPackages.containsKey(packageName);
        if (mDownloadPackages.size() != 0 && downloading) {
            Long id = mDownloadPackages.get(packageName);
            MyResult result = new MyResult();
            boolean res = queryDownloadProgress(id, result);
            if (res && result.getBytesTotal() > 0) {
                percent = (float) result.getBytesDownloaded() / result.getBytesTotal() * 100;
            }
            return percent;
        }
        if (mDownloadedPackages.size() != 0 && successDownloaded) {
            Long id = mDownloadedPackages.get(packageName);
            // a finished download only counts while its file still exists
            if (queryDownloadProgress(id, new MyResult())) {
                return SUCCESS;
            }
        }
        return ERROR;
    }

    /**
     * Skips names already listed, so repeated registration leaves a single entry.
     */
    public void add3DActivity(String activity) {
        if(!m3DActivitiesList.contains(activity)){
            m3DActivitiesList.add(activity);
        }
    }

    /**
     * True only when the class name of the top activity is one registered through add3DActivity.
     */
    public static boolean isIn3DMode(Context context) {
        String topActivity = PackageHelper.getTopActivity(context);
        if(m3DActivitiesList.contains(topActivity)) {
            return true;
        }
        return false;
    }

    /**
     * Asks for at most one running task and returns the class name of its top activity. It returns
     * null only when the task list itself is null.
     */
    public static String getTopActivity(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        if (null != runningTaskInfos) {
            String activityName = runningTaskInfos.get(0).topActivity.getClassName().toString();
            Log.d("PackageDebug", "TopActivity : " + activityName);
            return activityName;
        }
        Log.d("PackageDebug", "TopActivity null");
        return null;
    }
}
