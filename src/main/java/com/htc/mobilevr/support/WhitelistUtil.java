/*
 * Keeps an in-memory whitelist of app package names, read from a text file with one entry per line
 * and refreshed from a remote JSON service at most once per 24 hours after a successful download.
 * getAppsMap is the entry point. On the first call it reads the file "applist" in the app's files
 * directory, or the bundled raw resource of that name when no such file exists yet, and then asks
 * downloadAppListInBackground for a refresh. The download runs in an AsyncTask that fetches JSON,
 * writes its "pkgs" array to the same file as plain lines and stores the finish time in shared
 * preferences. A later getAppsMap call sees that mLastDownloadTime is newer than mCurrentDataTime
 * and reloads the map; all of this state is held in static fields shared by every caller.
 */
package com.htc.mobilevr.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhitelistUtil
{
    /**
     * One whitelist entry parsed from a comma-separated line; both fields are trimmed and
     * lower-cased, so lookups by package name must use lower case too.
     */
    static class AppInfo
    {
        public String packageName;
        public String appID;
        public static final int SIZE = 2;

        /**
         * For the array ["Com.Foo.App ", " ID7"] this gives packageName "com.foo.app" and appID
         * "id7"; with one element appID stays null, and with an empty array both stay null.
         */
        public AppInfo(String[] strings)
        {
            if (strings.length > 0)
            {
                packageName = strings[0].trim().toLowerCase();
                if (strings.length > 1)
                {
                    appID = strings[1].trim().toLowerCase();
                }
            }
        }
    }

    private static final String TAG = "WhitelistUtil";

    private static final String PREFS_NAME = "MobileVRConfig";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic before it is widened
     * to long.
     */
    private static final long DOWNLOAD_INTERVAL = 24 * 60 * 60 * 1000;  // 24 hours
    private static final String PROD_SERV_PKG = "https://www.store.example/api/cms/v3/mobiles/pkg";
    private static final String STAGE_SERV_PKG = "https://shop.staging.example/api/cms/v3/mobiles/pkg";
    private static final String STAGE_SERV_PKGTIME = "https://shop.staging.example/api/cms/v3/mobiles/pkg/t";
    private static final String TEST_SERV_PKG = "http://cms.test.example:8888/api/cms/v3/mobiles/pkg";
    private static final String TEST_SERV_PKGTIME = "http://cms.test.example:8888/api/cms/v3/mobiles/pkg/t";

    /**
     * Download time of the data now held in mWhiteMap; 0 means the map came from the first load,
     * so any nonzero mLastDownloadTime counts as newer.
     */
    private static long mCurrentDataTime = 0;
    /**
     * Wall-clock milliseconds of the last successful download; 0 until it is read from the
     * preferences key "LastDownloadTime" or set by a download.
     */
    private static long mLastDownloadTime = 0;
    /**
     * Volatile because the background task writes it and the thread calling getAppsMap reads it.
     */
    private static volatile boolean mDownloading = false;

    private static final int Status_OK = 0;
    private static final int Status_Fail = 1;

    /**
     * Maps each lower-cased package name to its entry; stays null when no source could be read.
     */
    private static HashMap<String, AppInfo> mWhiteMap = null;

    // This method will return null if Mobile VR is not enable now.
    public static HashMap<String, AppInfo> getAppsMap(Context ctx)
    {
        if (!isEnable(ctx))
        {
            return null;
        }

        if (BuildConfig.DEBUG)
            Log.d(TAG, "getAppsMap++");

        // Taken while no map exists and no download is running, so if the first load gives null
        // this branch runs again on later calls.
        if (mWhiteMap == null && !mDownloading)
        {
            // Get the first time from file on phone or from raw resource.
            try
            {
                InputStreamReader inputReader = null;
                // A downloaded file takes precedence, so once any download has been saved the
                // bundled resource is no longer read.
                File file = new File(ctx.getFilesDir(), "applist");
                if (file.exists())
                {
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "getAppsMap from files");
                    inputReader = new FileReader(file);
                }
                else
                {
                    // getIdentifier returns 0 when no raw resource named "applist" is packaged;
                    // inputReader then stays null and loadWhitelistApps returns null.
                    int resID = ctx.getResources().getIdentifier("applist", "raw", ctx.getPackageName());
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "getAppsMap from res, Get ID = " + resID);
                    if (resID > 0)
                    {
                        InputStream is = ctx.getResources().openRawResource(resID);
                        inputReader = new InputStreamReader(is);
                    }
                }
                // mCurrentDataTime is left at 0, so if a download time is already stored, the next
                // call takes the reload branch and reads the file once more.
                mWhiteMap = loadWhitelistApps(ctx, inputReader);
            }
            catch (IOException ex)
            {
                Log.e(TAG, "Failed to load whitelist");
                ex.printStackTrace();
            }
            // If it is first time, we trigger to download no matter if file has load.
            downloadAppListInBackground(ctx);

            if (BuildConfig.DEBUG)
                Log.d(TAG, "getAppsMap--");
            // Returns here, so the download request at the end of the method is not made a second
            // time.
            return mWhiteMap;
        }
        else if (mDownloading)
        {
            // The list is reloaded on a later call once the download has finished,
            // so keep the current one for now.
            return mWhiteMap;
        }
        else if (mCurrentDataTime < mLastDownloadTime)
        {
            // Reload when a download finished after the data in memory: with mCurrentDataTime 0
            // and mLastDownloadTime 5000, the file is read and mCurrentDataTime becomes 5000, so
            // later calls skip this branch until the next download.
            try
            {
                File latestFile = new File(ctx.getFilesDir(), "applist");
                if (latestFile.exists())
                {
                    // load whitelist from downloaded applist
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "load whitelist from download");
                    InputStreamReader inputReader = new FileReader(latestFile);
                    mWhiteMap = loadWhitelistApps(ctx, inputReader);
                    // Not reached if the file is missing or reading throws, so the reload is tried
                    // again on the next call.
                    mCurrentDataTime = mLastDownloadTime;
                }
                else
                {
                    Log.e(TAG, "Whitelist file is not found!");
                }
            }
            catch (IOException ex)
            {
                Log.e(TAG, "Failed to load whitelist");
                ex.printStackTrace();
            }
        }
        else
        {
                if (BuildConfig.DEBUG) Log.d(TAG, "whitelist is loaded!");
        }

        // After a success the interval check keeps this to one fetch per 24 hours; after a failure
        // the stored time is unchanged, so each call can start a new attempt.
        downloadAppListInBackground(ctx);
        return mWhiteMap;
    }

    // Read whitelist from inputReader into a new map
    // return null if input is null
    private static HashMap<String, AppInfo> loadWhitelistApps(Context ctx, InputStreamReader inputReader)
    {
        if (null == inputReader)
        {
            Log.d(TAG, "loadWhitelistApps, input is null!");
            return null;
        }

        if (BuildConfig.DEBUG) Log.d(TAG, "loadWhitelistApps++");

        // A package name that appears on several lines keeps only the entry from its last line.
        HashMap<String, AppInfo> map = new HashMap<String, WhitelistUtil.AppInfo>();

        BufferedReader reader = null;
        try
        {
            // Closing this reader in the finally block also closes the wrapped file or resource
            // stream; if reading fails partway, the lines read so far are returned as a partial
            // map.
            reader = new BufferedReader(inputReader);
            String line = reader.readLine();
            while (null != line)
            {
                AppInfo appInfo = readAppInfo(line);
                if (null != appInfo)
                {
                    map.put(appInfo.packageName, appInfo);
                }
                line = reader.readLine();
            }
        }
        catch (IOException ex)
        {
            Log.e(TAG, "Failed to load whitelist");
            ex.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (BuildConfig.DEBUG) Log.d(TAG, "loadWhitelistApps--");
        return map;
    }

    // Read app info from the line string
    private static AppInfo readAppInfo(String line)
    {
        AppInfo appInfo = null;
        // Empty lines give null and are skipped; a line of only commas splits to an empty array
        // and is skipped too, while a line of spaces yields an entry with an empty package name.
        if (null != line && line.length() != 0)
        {
            String[] strings = line.split(",");
            if (strings.length > 0)
                appInfo = new AppInfo(strings);
        }
        return appInfo;
    }

    // Start a sub-thread to download app list.
    public static void downloadAppListInBackground(final Context ctx)
    {
        if (BuildConfig.DEBUG) Log.d(TAG, "downloadAppListInBackground++");
        // Preferences are read only while the in-memory time is 0, that is, until a stored or new
        // download time is known.
        if (mLastDownloadTime == 0)
        {
            SharedPreferences settings = ctx.getSharedPreferences(WhitelistUtil.PREFS_NAME, 0);
            mLastDownloadTime = settings.getLong("LastDownloadTime", 0);
            if (BuildConfig.DEBUG) Log.d(TAG, "last download time = " + mLastDownloadTime);
        }

        final long now = System.currentTimeMillis();
        // For a last success at 1,000 ms and now at 50,000,000 ms, the gap is below 86,400,000, so
        // no task starts; a stored time of 0 always lets the download start.
        if (now - mLastDownloadTime < DOWNLOAD_INTERVAL)
        {
            if (BuildConfig.DEBUG) Log.d(TAG, "DOWNLOAD INTERVAL is not reached");
            return;
        }

        // doInBackground runs on a worker thread and onPostExecute on the main thread; ctx is
        // captured and kept until the task finishes.
        new AsyncTask<Void, Void, Integer>()
        {
            @Override
            protected Integer doInBackground(Void... params)
            {
                Log.d(TAG, "Start to download whitelist, start time = " + now);
                int nRet = Status_Fail;
                // Cleared only in onPostExecute, after the file is written, so getAppsMap keeps
                // returning the old map while a download is running.
                mDownloading = true;
                ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // Without an active network, nRet stays Status_Fail and no request is made.
                boolean isConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());
                if (isConnected)
                {
                    try
                    {
                        // getMessageFromUrl returns an empty string on failure, which
                        // saveJSONToFile reports as Status_Fail.
                        String jsonMsg = getMessageFromUrl(PROD_SERV_PKG);
                        nRet = saveJSONToFile(ctx, jsonMsg, "applist");
                    }
                    catch (Exception ex)
                    {
                        Log.w(TAG, "Failed to download whitelist!");
                        ex.printStackTrace();
                        return Status_Fail;
                    }
                }
                else
                {
                    Log.d(TAG, "No network connection! Stop to download.");
                }
                return nRet;
            }

            @Override
            protected void onPostExecute(Integer nStatus)
            {
                if (nStatus == Status_OK)
                {
                    // Stamped at completion rather than with the captured start time and persisted
                    // with commit, so the 24-hour interval also holds across process restarts.
                    mLastDownloadTime = System.currentTimeMillis();
                    SharedPreferences settings = ctx.getSharedPreferences(WhitelistUtil.PREFS_NAME, 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("LastDownloadTime", mLastDownloadTime);
                    editor.commit();
                    Log.d(TAG, "Success to download whitelist. Last download update to " + mLastDownloadTime);
                }
                else
                {
                    Log.d(TAG, "Failed to download whitelist");
                }

                mDownloading = false;
            }
        }.execute();
    }

    // This method is working in back ground.
    private static String getMessageFromUrl(String urlString)
    {
        if (BuildConfig.DEBUG) Log.d(TAG, "getMessageFromUrl++");

        // Lines are joined without their line breaks; on any exception the text read so far is
        // returned, possibly an empty string.
        StringBuffer message = new StringBuffer();
        BufferedReader in = null;
        try
        {
            URL url = new URL(urlString);
            in = new BufferedReader(new InputStreamReader(url.openStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null)
            {
                message.append(inputLine);
            }
            in.close();
            if (BuildConfig.DEBUG) Log.d(TAG, "getMessageFromUrl--");
        }
        catch (Exception ex)
        {
            Log.w(TAG, "Failed to get Message From Url!");
            ex.printStackTrace();
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    Log.w(TAG, "Failed to get Message From Url!");
                    e.printStackTrace();
                }
            }
        }
        return message.toString();
    }

    // Parsing JSON and save it to file
    private static int saveJSONToFile(Context ctx, String json, String filename)
    {
        // Check if there is any response from server.
        if (null == json || json.length() == 0)
        {
            Log.d(TAG, "Server response is empty.");
            return Status_Fail;
        }

        // Reading JSON and write down package name
        StringBuilder pkgs = new StringBuilder();
        try
        {
            // Expected shape is {"contents":[{"pkgs":["a.b","c.d"]}]}, of which only the first
            // element of contents is read; that example produces "a.b\r\nc.d\r\n", and missing
            // keys leave the builder empty.
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("contents"))
            {
                JSONArray jsonContents = jsonObject.getJSONArray("contents");
                if (jsonContents.length() > 0)
                {
                    JSONObject jsonContent = jsonContents.getJSONObject(0);
                    if (jsonContent.has("pkgs"))
                    {
                        JSONArray jsonArray = jsonContent.getJSONArray("pkgs");
                        int pkgCnt = jsonArray.length();
                        for (int i = 0; i < pkgCnt; i++)
                        {
                            String PkgName = jsonArray.getString(i);
                            if (PkgName != null && PkgName.length() > 0)
                            {
                                pkgs.append(PkgName);
                                // Write a line and keep readable by hand
                                pkgs.append("\r\n");
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.w(TAG, "Failed to save JSON to file!");
            ex.printStackTrace();
            return Status_Fail;
        }

        // Write application package names if json is not empty.
        if (pkgs.length() == 0)
        {
            Log.w(TAG, "JSON is empity!");
            return Status_Fail;
        }

        boolean bSuccess = false;
        OutputStream output = null;
        try
        {
            File file = new File(ctx.getFilesDir(), filename);
            // false truncates the file; readLine in loadWhitelistApps splits on the "\r\n"
            // endings, and getBytes uses the platform default charset.
            output = new FileOutputStream(file, false);
            output.write(pkgs.toString().getBytes());
            output.flush();
            bSuccess = true;
        }
        catch (IOException e)
        {
            Log.w(TAG, "Failed to save JSON to file!");
            e.printStackTrace();
        }
        finally
        {
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (IOException e)
                {
                    Log.w(TAG, "Failed to save JSON to file!");
                    e.printStackTrace();
                }
            }
        }
        return bSuccess ? Status_OK : Status_Fail;
    }

    // Please write your logic here if you want a switch for Mobile VR.
    private static boolean isEnable(Context ctx)
    {
        // Switch for Mobile VR; while it returns true, getAppsMap does not return null because of
        // it.
        return true;
    }
}
