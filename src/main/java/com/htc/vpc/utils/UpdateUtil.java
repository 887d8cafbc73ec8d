/*
 * Checks a server for a newer app version, shows an update dialog, downloads the new APK with the
 * platform DownloadManager, and installs it once the finished file passes size and
 * signing-certificate checks. Control runs from checkUpdate, which parses the per-flavor JSON into
 * an UpdateResult, through showUpdateDialog, whose buttons call download or open the Play Store,
 * to the completion receiver registered in the constructor, which either installs the file or
 * deletes it. A single SharedPreferences file carries state between these steps: the
 * DownloadManager id, the chosen versionCode, the download start time and the last check time. The
 * receiver also changes the positive button of the last dialog shown, so the singleton must stay
 * alive, and not be destroyed, while a download runs.
 */
package com.htc.vpc.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.htc.store.viveport.IStoreResultListener;
import com.htc.vpc.BuildConfig;
import com.htc.vpc.R;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.wrapper.BiUpdateData;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.RequestManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that owns the application context, the preferences file, the DownloadManager handle
 * and one completion receiver, all set up once in the constructor and released by destroy.
 */
public class UpdateUtil {

    private static final String TAG = "UpdateUtil";

    public static String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.htc.vpc";
    public static String KEY_UPDATE_UTIL = "vpc_update_key";
    /**
     * Holds the DownloadManager id of the most recently enqueued update; completion broadcasts
     * with any other id are ignored, and the clear() calls in the receiver erase it along with
     * every other key.
     */
    public static String KEY_DOWNLOAD_ID = "vpc_update_download_id";
    /**
     * The versionCode the user chose to download; a later check installs the finished file only
     * when this equals the server's current versionCode.
     */
    public static String KEY_LAST_DOWNLOAD_VERSIONCODE_ID = "vpc_update_download_versioncode_id";
    /**
     * Wall-clock milliseconds written just before enqueueing, used to report how long the download
     * took in whole seconds.
     */
    public static String KEY_DOWNLOAD_START_TIME = "vpc_update_download_time";
    /**
     * Time of the last successful check response, compared against CHECK_INTERVAL by
     * checkUpdateOnStart.
     */
    public static String KEY_UPDATE_UTIL_LAST_CHECK = "vpc_update_key_last_check";
    /**
     * One day in milliseconds, that is 86,400,000.
     */
    public static long CHECK_INTERVAL = TimeUnit.DAYS.toMillis(1);

    /**
     * Created lazily by getInstance and reset to null by destroy, so the next getInstance call
     * builds a fresh instance and registers a new receiver.
     */
    private static UpdateUtil mInstance = null;
    private Context mContext;
    private SharedPreferences mPrefs;
    private DownloadManager mDownloadManager;
    private BroadcastReceiver mDownloadFinishReceiver;
    /**
     * The last dialog built by showUpdateDialog; the completion receiver rewrites its positive
     * button only while it is still showing.
     */
    private AlertDialog mCurrentDialog = null;

    /**
     * Set through setCheckInWelcome and read by checkUpdateOnStart, which skips its own check
     * while this is true.
     */
    private boolean mCheckInWelcome = false;

    /**
     * Snapshot of one DownloadManager row, built only by getDownloadStatus and never updated
     * afterwards.
     */
    private class DownloadStatus {
        public long enqueueId;
        public int status; // Status of the download: (DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_SUCCESSFUL) ...
        public String fileUriPath; // fully qualified URI path
        public long totalSize; // file total size in byte (use long for apk > 2GB)
        public String title; // file title

        DownloadStatus(long id, int status, String fileUriPath, long totalSize, String title) {
            this.enqueueId = id;
            this.status = status;
            this.fileUriPath = fileUriPath;
            this.totalSize = totalSize;
            this.title = title;
        }
    }

    /**
     * Update description for the running build flavor, built only through create, which selects
     * the flavor's sub-object first.
     */
    public static class UpdateResult {
        public String versionName;
        public int versionCode;
        public int miniVersionCodeLink;
        public String downloadUrl; // the apk download url
        public String publishDate;
        public HashMap<String, String> whatsnew; // whats new in this version
        public boolean forceUpdate; // is force update for this version

        /**
         * If json is null every field keeps its Java default (null, 0 or false). The opt getters
         * return "", 0 or false for missing keys instead of throwing.
         */
        private UpdateResult(JSONObject json) {
            if (json != null) {
                versionName = json.optString("versionName");
                versionCode = json.optInt("versionCode");
                miniVersionCodeLink = json.optInt("miniVersionCodeLink");
                downloadUrl = json.optString("url");
                // A missing "url" key gives an empty string rather than null, so the isEmpty test
                // is the branch that actually applies the fallback.
                if (downloadUrl == null || downloadUrl.isEmpty())
                    // Sets the default value.
                    downloadUrl = "https://assets.vendor.example/static-misc/apk/prod-app-generic.apk";
                publishDate = json.optString("PublishDate");

                // Copies every key of the whatsnew object into the map; when the object is absent
                // the map stays null and getWhatsnew returns null.
                JSONObject whatsnewArray = json.optJSONObject("whatsnew");
                if (whatsnewArray != null) {
                    whatsnew = new HashMap<>();
                    Iterator keysIter = whatsnewArray.keys();
                    while (keysIter.hasNext()) {
                        String key = (String) keysIter.next();
                        String value = whatsnewArray.optString(key);
                        whatsnew.put(key, value);
                    }
                }

                // A missing or non-boolean value yields false, meaning an optional update.
                forceUpdate = json.optBoolean("forceUpdate");
            }
        }

        /**
         * Picks the sub-object named after the lowercased build flavor, mapping "generic" to
         * "global"; for example flavor "Generic" reads json.getJSONObject("global"). A missing or
         * non-object entry throws JSONException, which is printed and makes this return null, as a
         * null json also does; callers treat null as no update.
         */
        public static UpdateResult create(JSONObject json) {
            JSONObject result = null;
            if (json != null) {
                try {
                    String flavor = BuildConfig.FLAVOR.toLowerCase();
                    if ("generic".equals(flavor))
                        flavor = "global";
                    result = json.getJSONObject(flavor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result != null)
                    return new UpdateResult(result);
            }
            return null;
        }

        /**
         * Lookup order is the full locale string (e.g. "zh_TW"), then the country ("TW"), then the
         * language ("zh"), then "default". Returns null if none match or whatsnew is absent.
         */
        public String getWhatsnew(Locale locale) {
            if (whatsnew == null)
                return null;
            // Example: for Locale zh_TW and a map holding only "zh" and "default", the "zh_TW" and
            // "TW" lookups miss and the "zh" text is returned.
            String result = whatsnew.get(locale.toString());
            if (result == null) {
                result = whatsnew.get(locale.getCountry());
                if (result == null) {
                    String languageResult = whatsnew.get(locale.getLanguage());
                    if (languageResult != null)
                        result = languageResult;
                    else
                        result = whatsnew.get("default");
                }
            }
            return result;
        }
    }

    /**
     * Receives the parsed result; onSuccess may get null when the response lacks the flavor
     * section.
     */
    public interface ICheckUpdateCallback {
        void onSuccess(UpdateResult result);
        void onFailure(Throwable err);
    }
    /**
     * Variant that passes the raw JSON text through without parsing it.
     */
    public interface ICheckUpdateCallbackFor3D {
        void onSuccess(String result);
        void onFailure(Throwable err);
    }


    /**
     * Keeps only the application context, so the long-lived singleton does not hold the calling
     * activity, and registers the completion receiver here; the receiver stays registered until
     * destroy.
     */
    private UpdateUtil(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("KEY_UPDATE_UTIL", Context.MODE_PRIVATE);
        mDownloadManager = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // Flow on completion: match the id, confirm STATUS_SUCCESSFUL, send timing analytics, then
        // check the file's size and signature. A passing file is either installed silently or the
        // installer is prompted; a failing or missing file resets the stored state.
        mDownloadFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    // Default 0 stands for no recorded download. Broadcasts for other apps' or
                    // older downloads carry a different id and fall through.
                    long enqueId = mPrefs.getLong(KEY_DOWNLOAD_ID, 0);
                    long finishEnqueId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    if (enqueId == finishEnqueId) {
                        final DownloadStatus downloadStatus = getDownloadStatus(enqueId);
                        // Failed or still-pending downloads are ignored here and their stored id
                        // is kept.
                        if (downloadStatus != null && downloadStatus.status == DownloadManager.STATUS_SUCCESSFUL) {
                            long startDownloadTime = mPrefs.getLong(KEY_DOWNLOAD_START_TIME, 0);
                            long endDownloadTime = System.currentTimeMillis();
                            String time = null;
                            // With no recorded start time, time stays null and is sent as such.
                            if ((startDownloadTime != 0)) {
                                // Example: start 1,000,000 ms and end 1,125,500 ms give 125,500 /
                                // 1000 = 125 seconds, because integer division truncates.
                                long seconds = (endDownloadTime - startDownloadTime) / 1000;
                                time = String.valueOf(seconds);
                            }

                            BiWrapper.send(mContext, BiUpdateData.CreateDownloadFinishData(String.valueOf(downloadStatus.totalSize), time));

                            File downloadedFile = new File(downloadStatus.fileUriPath);
                            if (downloadedFile.exists()) {
                                // The file must be exactly the size DownloadManager reported and
                                // carry the installed app's package name and certificates; any
                                // mismatch deletes it.
                                if (downloadedFile.length() == downloadStatus.totalSize && matchesAppSignature(downloadStatus.fileUriPath)) {
                                    // With install permission the APK is installed without a
                                    // prompt and the dialog button is locked; without it the
                                    // system installer is opened and the button is turned into a
                                    // retry.
                                    if (PackageHelper.hasInstallPermission(mContext)) {
                                        PackageHelper.silentInstall(mContext, downloadStatus.fileUriPath, mContext.getPackageName(), downloadStatus.title);
                                        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
                                            Button button = mCurrentDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                            button.setEnabled(false);
                                            button.setText(R.string.installing);
                                        }
                                    }
                                    else {
                                        PackageHelper.promptInstall(mContext, Uri.parse("file://" + downloadStatus.fileUriPath), true);
                                        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
                                            Button button = mCurrentDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                            button.setEnabled(true);
                                            button.setText(R.string.install);
                                            // Setting a View listener replaces the dialog's own
                                            // click handling, so pressing the button opens the
                                            // installer again without closing the dialog.
                                            button.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    PackageHelper.promptInstall(mContext, Uri.parse("file://" + downloadStatus.fileUriPath), true);
                                                }
                                            });
                                        }
                                    }
                                }
                                else {
                                    //size or signature is not correct, delete this file
                                    downloadedFile.delete();
                                    // clear() empties the whole preferences file, including the
                                    // last check time, so the next checkUpdateOnStart runs
                                    // regardless of the interval.
                                    mPrefs.edit().clear().apply();
                                }
                            }
                            else
                                mPrefs.edit().clear().apply();
                        }
                    }
                }
            }
        };
        // Only ACTION_DOWNLOAD_COMPLETE broadcasts reach the receiver; the action check inside
        // repeats this filter.
        mContext.registerReceiver(mDownloadFinishReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * The context argument is used only when no instance exists; later calls return the existing
     * one whatever context they pass.
     */
    public static UpdateUtil getInstance(Context context) {
        if (mInstance == null)
            mInstance = new UpdateUtil(context);
        return mInstance;
    }

    /**
     * Unregisters the receiver once; repeated calls skip unregistering because the field is
     * nulled.
     */
    public void destroy() {
        if (mDownloadFinishReceiver != null) {
            mContext.unregisterReceiver(mDownloadFinishReceiver);
            mDownloadFinishReceiver = null;
        }
        mInstance = null;
    }

    /**
     * Returns true only when the archive parses, declares this app's package name and has a
     * certificate set equal to the installed one. Sets are compared, so order and duplicates don't
     * matter: archive {A} against installed {A} passes, but installed {A, B} against archive {A}
     * fails.
     */
    private boolean matchesAppSignature(String apkPath) {
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !mContext.getPackageName().equals(archiveInfo.packageName))
                return false;
            PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0)
                return false;
            return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns null when the id has no row or when the row has no local URI yet; the cursor is
     * closed in finally on both paths.
     */
    private DownloadStatus getDownloadStatus(long enqueId) {
        DownloadStatus downloadStatus = null;
        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        downloadQuery.setFilterById(enqueId);
        Cursor downloadCursor = mDownloadManager.query(downloadQuery);
        try {
        if (downloadCursor.moveToFirst()) {
            int status = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String fileUri = downloadCursor.getString(downloadCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if (fileUri != null) {
                String fileUriPath = Uri.parse(fileUri).getPath();
                long totalSize = downloadCursor.getLong(downloadCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                String title = downloadCursor.getString(downloadCursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                downloadStatus = new DownloadStatus(enqueId, status, fileUriPath, totalSize, title);
            }
        }
        } finally {
            downloadCursor.close();
        }
        return downloadStatus;
    }

    /**
     * Sends a GET through the shared request queue. A response is parsed, the last check time
     * stored and the callback invoked, even when the parsed result is null; an error goes to
     * onFailure plus a "Fail" analytics event.
     */
    public void checkUpdate(final ICheckUpdateCallback cb, final Activity activity) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, getCheckUrl(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "checkUpdate response: " + response);
                        // With a null callback the response is dropped and the last check time is
                        // not updated.
                        if (response != null && cb != null) {
                            UpdateResult result = UpdateResult.create(response);
                            mPrefs.edit().putLong(KEY_UPDATE_UTIL_LAST_CHECK, System.currentTimeMillis()).apply();
                            cb.onSuccess(result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (cb != null) {
                            cb.onFailure(error);
                            BiWrapper.send(mContext, BiUpdateData.CreateCheckResultDate("Fail", null, null, activity));
                        }
                    }
                });

        // Disables Volley's response cache so each check reaches the server.
        request.setShouldCache(false);
        // The check-started analytics event is sent before the request is queued.
        BiWrapper.send(mContext, BiUpdateData.CreateCheckUpdateData(activity));
        RequestManager.getInstance(mContext).sendRequest(request);
    }

    /**
     * Same request as checkUpdate, but with no parsing, no last-check timestamp and no analytics.
     */
    public void checkUpdateFor3D(final ICheckUpdateCallbackFor3D cb) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, getCheckUrl(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "checkUpdate response: " + response);
                        if (response != null && cb != null) {
                            cb.onSuccess(response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (cb != null) {
                            cb.onFailure(error);
                        }
                    }
                });

        request.setShouldCache(false);
        RequestManager.getInstance(mContext).sendRequest(request);
    }

    /**
     * The positive button either opens the installer for an already downloaded file (install true,
     * which needs a non-null downloadStatus) or starts the update: the Play Store on generic
     * builds, a DownloadManager download otherwise.
     */
    public void showUpdateDialog(final Activity activity, final UpdateResult result, final boolean install, final DownloadStatus downloadStatus) {
        if (activity != null && !activity.isFinishing()) {
            // For example, label "App" and versionName "2.3.0" give "App 2.3.0", which is also the
            // download's title.
            final String downloadLable = activity.getApplicationInfo().loadLabel(mContext.getPackageManager()) + " " + result.versionName;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(downloadLable)
                    .setMessage(result.getWhatsnew(activity.getResources().getConfiguration().locale));

            if (install) {
                Log.d(TAG, "install in show update dialog");
                builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BiWrapper.send(mContext, BiUpdateData.CreateDialogActionData("OK", activity));
                        PackageHelper.promptInstall(mContext, Uri.parse("file://" + downloadStatus.fileUriPath), true);
                        if (!result.forceUpdate) {
                        }
                    }
                });

            }
            else {
                builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BiWrapper.send(mContext, BiUpdateData.CreateDialogActionData("OK", activity));
                        if (VpcConfigs.isGenericBuild()) {
                            startPlayStore(activity);
                        }
                        else {
                            final PackageHelper ph = PackageHelper.getInstance(mContext);
                            // Only res == 1 shows the Wi-Fi reminder first; the same res is then
                            // passed to isDownloadOnlyViaWIfi to choose the network restriction.
                            final int res = PackageHelper.getInstance(activity).needRemindDownload();
                            if (res == 1) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.wifi_off);
                                builder.setMessage(R.string.wifi_dialog_remind_text);
                                builder.setPositiveButton(R.string.continue_download, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        boolean continueToDownload = ph.isDownloadOnlyViaWIfi(res);
                                        BiWrapper.send(mContext, BiUpdateData.CreateDialogActionData("OK", activity));
                                        // The versionCode is stored before the download starts so
                                        // a later check can tell whether the finished file belongs
                                        // to the offered version.
                                        mPrefs.edit().putInt(KEY_LAST_DOWNLOAD_VERSIONCODE_ID, result.versionCode).apply();
                                        download(result.downloadUrl, downloadLable, continueToDownload);

                                        // Here dialog is the Wi-Fi reminder, not the update
                                        // dialog.
                                        if (!result.forceUpdate)
                                            dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton(R.string.download_later, null);
                                builder.show();
                            } else {
                                boolean downloadOnlyViaWIfi = ph.isDownloadOnlyViaWIfi(res);
                                BiWrapper.send(mContext, BiUpdateData.CreateDialogActionData("OK", activity));
                                mPrefs.edit().putInt(KEY_LAST_DOWNLOAD_VERSIONCODE_ID, result.versionCode).apply();
                                download(result.downloadUrl, downloadLable, downloadOnlyViaWIfi);
                            }
                        }
                        // An optional update closes the dialog after the click; a forced one stays
                        // open.
                        if (!result.forceUpdate)
                            dialog.dismiss();
                    }
                });
            }

            // A forced update cannot be cancelled and gets no negative button.
            if (result.forceUpdate) {
                builder.setCancelable(false); // can not cancel while force update
            } else {
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BiWrapper.send(mContext, BiUpdateData.CreateDialogActionData("Cancel", activity));
                        dialog.dismiss();
                    }
                });
            }
            // Stored so the completion receiver can reach this dialog's positive button.
            mCurrentDialog = builder.create();
            mCurrentDialog.show();

            // AlertDialog creates its buttons during show(), so getButton must come after it.
            final Button button = mCurrentDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // While a download is running the button is disabled and reads downloading until the
            // receiver changes it.
            if (downloadStatus != null && downloadStatus.status == DownloadManager.STATUS_RUNNING) {
                button.setEnabled(false);
                button.setText(R.string.downloading);
                BiWrapper.send(mContext, BiUpdateData.CreateDialogActionData("Downloading", activity));
            }

            // For forced updates the View listener replaces the builder's DialogInterface
            // listener, so clicks no longer dismiss the dialog and it stays up until installation.
            if (result.forceUpdate) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BiWrapper.send(mContext, BiUpdateData.CreateDialogActionData("OK", activity));
                        if (install) {
                            PackageHelper.promptInstall(mContext, Uri.parse("file://" + downloadStatus.fileUriPath), true);
                        }
                        else {
                            if (!VpcConfigs.isGenericBuild()) {
                                final PackageHelper ph = PackageHelper.getInstance(mContext);
                                final int res = PackageHelper.getInstance(activity).needRemindDownload();
                                if (res == 1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(R.string.wifi_off);
                                    builder.setMessage(R.string.wifi_dialog_remind_text);
                                    builder.setPositiveButton(R.string.continue_download, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            boolean downloadOnlyViaWIfi = ph.isDownloadOnlyViaWIfi(res);
                                            mPrefs.edit().putInt(KEY_LAST_DOWNLOAD_VERSIONCODE_ID, result.versionCode).apply();
                                            download(result.downloadUrl, downloadLable, downloadOnlyViaWIfi);
                                            // The button is locked only after the user confirms
                                            // the reminder; choosing download later leaves it
                                            // enabled.
                                            button.setText(R.string.downloading);
                                            button.setEnabled(false);
                                        }
                                    });
                                    builder.setNegativeButton(R.string.download_later, null);
                                    builder.show();
                                } else {
                                    boolean downloadOnlyViaWIfi = ph.isDownloadOnlyViaWIfi(res);
                                    mPrefs.edit().putInt(KEY_LAST_DOWNLOAD_VERSIONCODE_ID, result.versionCode).apply();
                                    download(result.downloadUrl, downloadLable, downloadOnlyViaWIfi);
                                    button.setText(R.string.downloading);
                                    button.setEnabled(false);
                                }
                            } else {
                                startPlayStore(activity);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK opens the store page in its own task.
     */
    private void startPlayStore(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(PLAY_STORE_URL));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public void showNoUpdateDialog(Activity activity) {
        // Skipped if the activity is null or finishing.
        if (activity != null && !activity.isFinishing())
            new AlertDialog.Builder(activity).setMessage(R.string.no_available_update).setPositiveButton(android.R.string.ok, null).create().show();
    }

    /**
     * When needResponse is true, a missing result, no newer version or a failed request shows the
     * no-update dialog; when false these outcomes stay silent.
     */
    public void checkUpdate(final Activity activity, final boolean needResponse) {
        checkUpdate(new ICheckUpdateCallback() {
            @Override
            public void onSuccess(UpdateResult result) {
                DownloadStatus downloadStatus = null;
                // Only non-generic builds download through DownloadManager, so only they look up a
                // stored download.
                if (!VpcConfigs.isGenericBuild()) {
                    long enqueId;
                    try {
                        enqueId = mPrefs.getLong(KEY_DOWNLOAD_ID, 0);
                    } catch (ClassCastException e) {
                        mPrefs.edit().remove(KEY_DOWNLOAD_ID).apply();
                        enqueId = 0;
                    }
                    if (enqueId != 0)
                        downloadStatus = getDownloadStatus(enqueId);
                }
                // A null result means the response had no section for this flavor.
                if (result == null) {
                    if (needResponse)
                        showNoUpdateDialog(activity);
                    return;
                }
                try {
                    PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    // Example: installed versionCode 41 and server 42 offer the update; 42 against
                    // 42 reports no update.
                    if (pinfo.versionCode < result.versionCode) {
                        BiWrapper.send(mContext, BiUpdateData.CreateCheckResultDate("NewUpdate", result.forceUpdate ? "True" : "False", result.versionName, activity));
                        boolean install = false;
                        if (!VpcConfigs.isGenericBuild()) {
                            int lastDownloadVersionCode = mPrefs.getInt(KEY_LAST_DOWNLOAD_VERSIONCODE_ID, 0);
                            Log.d(TAG, "downloading version: " + lastDownloadVersionCode);
                            // Offers installation only for a successful download of this exact
                            // version whose signature still matches. If version 42 finished but
                            // the server now offers 43, install stays false and a new download is
                            // offered.
                            if (lastDownloadVersionCode == result.versionCode && downloadStatus != null && downloadStatus.status == DownloadManager.STATUS_SUCCESSFUL
                                    && matchesAppSignature(downloadStatus.fileUriPath)) {
                                install = true;
                            }

                            // A background check with an optional update and a download still
                            // running shows nothing.
                            if (downloadStatus != null && downloadStatus.status == DownloadManager.STATUS_RUNNING && !needResponse && !result.forceUpdate)
                                return;
                        }
                        showUpdateDialog(activity, result, install, downloadStatus);
                    } else {
                        BiWrapper.send(mContext, BiUpdateData.CreateCheckResultDate("NoUpdate", null, null, activity));
                        if (needResponse)
                            showNoUpdateDialog(activity);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable err) {
                if (needResponse)
                    showNoUpdateDialog(activity);
            }
        }, activity);
    }

    /**
     * Passes the raw JSON to the listener with code 100, or "error" with code -100 on failure;
     * exceptions thrown by done are printed.
     */
    public void checkUpdateFor3D(final IStoreResultListener listener) {
        checkUpdateFor3D(new ICheckUpdateCallbackFor3D() {
            @Override
            public void onSuccess(String result) {
                try {
                    listener.done(100, result);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable err) {
                try {
                    listener.done(-100,"error");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Saves to a fixed file name in the app's external Downloads directory. The start time is
     * stored before enqueueing and the new id after, replacing the previous id so that download's
     * completion is ignored.
     */
    private void download(String url, String downloadLabel, boolean downloadViaWiFi) {
        //start to download the apk file
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setMimeType("application/vnd.android.package-archive");
        request.setDescription("from Viveport");
        request.setTitle(downloadLabel);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, "viveport_update.apk");
        // When false, no network restriction is set.
        if (downloadViaWiFi) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        mPrefs.edit().putLong(KEY_DOWNLOAD_START_TIME, System.currentTimeMillis()).apply();
        long enqueue = mDownloadManager.enqueue(request);
        mPrefs.edit().putLong(KEY_DOWNLOAD_ID, enqueue).apply();
    }

    private String getCheckUrl() {
        String host = mContext.getString(R.string.production_server_v1);
        // The host comes from a string resource, so the server is chosen per build resources.
        return host + "/api/mobile-clients/v1/currentversion";
    }

    /** The home start's check: none after the welcome's own, nor within CHECK_INTERVAL of the last one. */
    public void checkUpdateOnStart(Activity activity) {
        // A missing last-check time reads as 0, so the first check always runs. Example: a last
        // check at 10:00 and now 09:00 the next day differ by 23 hours, under CHECK_INTERVAL, so
        // nothing is sent.
        if (!isCheckInWelcome() && System.currentTimeMillis() - mPrefs.getLong(KEY_UPDATE_UTIL_LAST_CHECK, 0) >= CHECK_INTERVAL)
            checkUpdate(activity, false);
    }

    public boolean isCheckInWelcome() {
        return mCheckInWelcome;
    }

    public void setCheckInWelcome(boolean mCheckInWelcome) {
        this.mCheckInWelcome = mCheckInWelcome;
    }

    /**
     * Reads an integer system property through reflection and returns true only if bit 0x08 is
     * set; for example 12 gives 12 & 8 = 8 and true, while 4 gives false. Any reflection or lookup
     * failure is logged and yields false.
     */
    public static boolean isDebugMode() {
        boolean bResult = false;
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get_int = clz.getDeclaredMethod("getInt", String.class, int.class);
            int iDebugMode = (Integer)get_int.invoke(null, "ro.link.debug_mode", 0);
            Log.d("devlog", "debugMode:" + iDebugMode);
            if (iDebugMode != 0) {
                if ((iDebugMode & 0x08) > 0)
                    bResult = true;
            }
        }
        catch (Exception e) {
            Log.w(TAG, "getDebugMode: " + e);
        }
        return bResult;
    }

    /**
     * Same check as isDebugMode against a different property: bit 0x08 set returns true, and any
     * failure yields false.
     */
    public static boolean isUTMode() {
        boolean bResult = false;
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get_int = clz.getDeclaredMethod("getInt", String.class, int.class);
            int iUTMode = (Integer)get_int.invoke(null, "ro.link.UT_mode", 0);
            Log.d("devlog", "\uff55tMode:" + iUTMode);
            if (iUTMode != 0) {
                if ((iUTMode & 0x08) > 0)
                    bResult = true;
            }
        }
        catch (Exception e) {
            Log.w(TAG, "getUTMode: " + e);
        }
        return bResult;
    }

}
