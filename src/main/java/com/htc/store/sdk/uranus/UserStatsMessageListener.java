/*
 * Answers numbered messages from the store SDK by dispatching each id to a handler that returns a
 * JSON string reply. Leaderboard reads and writes and stats downloads go straight to
 * UserStateHttpClient. Uploaded stats and achievements are first written as rows to a local SQLite
 * table, then drained by doTask on a single-thread executor. Each queued drain's Future is kept in
 * a list from MyTaskStore, guarded by synchronizing on the list, so a later download can first
 * wait up to a minute for pending drains, then drain once more itself before fetching. Locally
 * built replies carry statusCode and message fields.
 */
package com.htc.store.sdk.uranus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.htc.store.sdk.IMessageListener;
import com.htc.store.sdk.uranus.data.MyTaskStore;
import com.htc.store.sdk.uranus.data.StatsDBHelper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStatsMessageListener implements IMessageListener {
    private static final String TAG = UserStatsMessageListener.class.getSimpleName();
    private Context mContext;
    /**
     * Supplies the active user id that tags stored rows and filters them when draining; it is also
     * handed to every UserStateHttpClient.
     */
    private UserStateStore.DataProvider mProvider;
    /**
     * Keys of every reply built in this class, as opposed to replies passed through from the HTTP
     * client.
     */
    private static final String STATUS_CODE = "statusCode";
    private static final String MESSAGE = "message";
    // Message
    private static final int MSG_USERSTATS_ISREADY = 200000;
    private static final int MSG_GET_RANKING = 200001;
    private static final int MSG_SET_RANKING = 200002;
    private static final int MSG_DOWNLOAD_STATS = 200003;
    private static final int MSG_UPLOAD_STATS = 200004;
    private static final int MSG_POST_ACH = 200005;
    StatsDBHelper mDBHelper;
    /**
     * A single thread, so queued drains run one after another in submission order and never
     * overlap each other.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Futures of queued drains; every add and remove is synchronized on the list itself, and
     * keepWaitingTask removes entries once they finish or fail.
     */
    private List<Future<Integer>> mFutureList = MyTaskStore.getInstance().getFutureList();
    /**
     * Used only to run keepWaitingTask, so the wait happens off the caller's thread and can be
     * bounded by a timeout in waitUploadStatTask.
     */
    ExecutorService exeCachedThreadPool = Executors.newCachedThreadPool();

    /**
     * Private so that newInstance is the only way in, which sets the provider before any message
     * can be handled.
     */
    private UserStatsMessageListener(Context context) {
        mContext = context;
        mDBHelper = StatsDBHelper.getInstance(context);
    }

    private UserStatsMessageListener setProvider(UserStateStore.DataProvider provider) {
        mProvider = provider;
        return this;
    }

    public static UserStatsMessageListener newInstance(Context context,
            UserStateStore.DataProvider provider) {
        UserStatsMessageListener userStatsMessageListener = new UserStatsMessageListener(context);
        return userStatsMessageListener.setProvider(provider);
    }

    /**
     * Any id without a case here gets the empty string as its reply.
     */
    @Override
    public String onMessageReceive(int id, String data) {
        Log.d(TAG, "msg id = " + id + ", data = " + data);
        String jsontext = "";
        switch (id) {
            case MSG_USERSTATS_ISREADY:
                Log.d(TAG, "MSG_USERSTATS_ISREADY");
                jsontext = isReady(data);
                break;
            case MSG_GET_RANKING:
                Log.d(TAG, "MSG_GET_RANKING");
                jsontext = getRanking(data);
                break;
            case MSG_SET_RANKING:
                Log.d(TAG, "MSG_SET_RANKING");
                jsontext = storeRanking(data);
                break;
            case MSG_DOWNLOAD_STATS:
                Log.d(TAG, "MSG_DOWNLOAD_STATS");
                jsontext = downloadStats(data);
                break;
            case MSG_UPLOAD_STATS:
                Log.d(TAG, "MSG_UPLOAD_STATS");
                jsontext = uploadStatsOffline(data);
                break;
            default:
                break;

        }
        return jsontext;
    }

    /**
     * The reply always has statusCode 0 and echoes app_id as the message; for example
     * {"app_id":"x"} gives statusCode 0 and message x, while unparseable data still gives
     * statusCode 0 with an empty message.
     */
    public String isReady (String data) {
        String appid = "";
        JSONObject jobject = null;
        try {
            JSONObject json = new JSONObject(data);
            appid = json.optString("app_id");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        jobject = new JSONObject();
        try {
            jobject.put(STATUS_CODE, 0);
            jobject.put(MESSAGE, appid);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "isReady return:" + jobject.toString());
        return jobject.toString();
    }

    public String getRanking(String json) {
        String leaderboardname = "";
        String appid = "";
        String start = "";
        String end = "";
        // Defaults sent to the server when the request has no time_range or data_request_type key.
        String range = "alltime";
        String data_request_type_str = "local";
        Boolean aroundUser = false;

        String data = "";
        JSONObject jobject = null;
        try {
            jobject = new JSONObject(json);
            appid = jobject.optString("app_id");
            leaderboardname = jobject.optString("leaderboard_name");
            start = jobject.optString("start");
            end = jobject.optString("end");

            // When the key is present, the looked-up name replaces the default even if the map has
            // no entry for that number.
            if (jobject.has("time_range"))
                range = Constants.TIME_RANGE_MAP.get(jobject.optInt("time_range"));

            if(jobject.has("data_request_type")){
                int data_request_type = jobject.optInt("data_request_type");
                data_request_type_str = Constants.REGION_MAP.get(data_request_type);
                aroundUser = Constants.AROUND_USER_MAP.get(data_request_type);
            }

            UserStateHttpClient restfulClient = new UserStateHttpClient(appid, mProvider);
            // The server's reply is returned unchanged rather than wrapped in a statusCode object.
            data = restfulClient.getLeaderboard(leaderboardname, start, end, range, data_request_type_str, aroundUser);

        } catch (JSONException e1) {
            // Only a request that cannot be parsed as JSON reaches here, and it is answered with
            // statusCode 50011.
            e1.printStackTrace();
            jobject = new JSONObject();
            try {
                jobject.put(STATUS_CODE, 50011);
                jobject.put(MESSAGE, "");

                data = jobject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data;

    }

    public String storeRanking(String json) {
        String appid = "";
        String leaderboardname = "";
        String data = "";
        String score = "";
        JSONObject jobject = null;
        try {
            JSONObject json1 = new JSONObject(json);
            appid = json1.optString("app_id");
            leaderboardname = json1.optString("leaderboard_name");
            // optString yields the score as text whether the request held it as a number or a
            // string.
            score = json1.optString("score");
            UserStateHttpClient restfulClient = new UserStateHttpClient(appid, mProvider);
            data = restfulClient.setLeaderboard(leaderboardname, score);

        } catch (JSONException e1) {
            e1.printStackTrace();
            jobject = new JSONObject();
            try {
                jobject.put(STATUS_CODE, 50011);
                jobject.put(MESSAGE, "");

                data = jobject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    // if platform is still uploading, plz wait until complete.
    public String downloadStats(String json){
        String appid = "";
        String data = "";
        JSONObject jobject = null;

        // waitUploadStatTask returns 0 only when every pending future finished within the minute;
        // -1 or -2 ends the request with 50010.
        if (waitUploadStatTask() != 0) {
            try {
                jobject = new JSONObject();
                jobject.put(STATUS_CODE, 50010);
                jobject.put(MESSAGE, "");

                data = jobject.toString();
                return data;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs synchronously so rows stored after the last queued drain, or left by a failed
        // upload, are sent before downloading; -1 means no active user or an upload failed.
        if (doTask() == -1) {
            try {
                jobject = new JSONObject();
                jobject.put(STATUS_CODE, 50010);
                jobject.put(MESSAGE, "");

                data = jobject.toString();
                return data;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            JSONObject json1 = new JSONObject(json);
            appid = json1.optString("app_id");
            UserStateHttpClient restfulClient = new UserStateHttpClient(appid, mProvider);
            data = restfulClient.downloadStats();

        } catch (JSONException e1) {
            e1.printStackTrace();
            jobject = new JSONObject();
            try {
                jobject.put(STATUS_CODE, 50011);
                jobject.put(MESSAGE, "");

                data = jobject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Returns the client's code; doTask treats 0 as success and anything else as failure.
     */
    public int uploadStats3(String apiPath, String appid, String stats) {
        int errCode = -1;

        UserStateHttpClient restfulClient = new UserStateHttpClient(appid, mProvider);
        errCode = restfulClient.uploadStats3(apiPath, stats);

        return errCode;
    }
    /**
     * Requires more than two characters, which rejects "[]" or "{}" and anything shorter; "[1]"
     * has length 3 and passes.
     */
    private boolean isVaildAchi(String data){

        if(data.length() > 2)
            return true;
        else
            return false;
    }
    public String uploadStatsOffline(String json) {
        String data = "";
        JSONObject jobject = null;
        try {
            JSONObject json1 = new JSONObject(json);
            if(json1.has("app_id")) {
                String appid = json1.optString("app_id");
                if (json1.has("stats")) {
                    String info =json1.optString("stats");
                    // optString returns a JSON array or object as its JSON text, so stats [1,2] is
                    // stored as {"stats":[1,2]}.
                    String stats = String.format("{\"stats\":%s}", info);
                    data = insert(appid, "DB_TYPE_STATS", stats);

                }
                // When both keys are present two rows are stored, and the reply reflects only the
                // achievement insert because it overwrites data.
                if(json1.has("achievements")) {
                    String achievements = json1.optString("achievements");
                    if (isVaildAchi(achievements)) {
                        String instr = String.format("{\"achievements\":%s}", achievements);
                        data = insert(appid, "DB_TYPE_ACHIEVEMENT", instr);
                    }
                }
                // Queued even when neither key was present, so rows stored earlier still get
                // another drain attempt.
                startTask();

            }
            else{
                // Without app_id nothing is stored and no drain is queued; the reply is 50011.
                try {
                    jobject = new JSONObject();
                    jobject.put(STATUS_CODE, 50011);
                    jobject.put(MESSAGE, "");

                    data = jobject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // Unparseable input falls through here and the reply is the empty string.
            e.printStackTrace();
        }

        return data;
    }


    /**
     * Each row is tagged with the active user id and the current time in milliseconds stored as
     * text; doTask later reads rows back by user id.
     */
    private String insert(String appid, String type, String info) {
        // Gets the data repository in write mode
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("appid", appid);
        values.put("userid", mProvider.getActiveUUID());
        values.put("type", type);
        values.put("info", info);
        values.put("time", String.valueOf(System.currentTimeMillis()));

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert("UserStatsPostData", null, values);
        Log.d(TAG, "inserted id:" + newRowId + ", appid:" + appid + ", type:" + type + ", info:" + info);

        JSONObject jobject = new JSONObject();
        try {
            // SQLiteDatabase.insert returns -1 on failure, which maps to 50012; any other row id
            // maps to 0.
            jobject.put(STATUS_CODE, newRowId != -1? 0: 50012);
            jobject.put(MESSAGE, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobject.toString();
    }

    /**
     * The task ignores doTask's return code and always yields 1, so a failed upload is visible
     * only as rows left in the table.
     */
    private void startTask() {
        Callable<Integer> task = new Callable<Integer>() {
            public Integer call() throws Exception {
                doTask();
                return 1;
            }
        };
        // Added under the list's lock so keepWaitingTask never reads or removes the head while the
        // list is being changed.
        synchronized (mFutureList) {
            mFutureList.add(executor.submit(task));
        }
        Log.d(TAG, "Add task into mFutureList, current size=" + mFutureList.size());
    }

    private int doTask() {
        Log.d(TAG, "+doTask");
        // With no active user the table is not touched and -1 is returned.
        if (TextUtils.isEmpty(mProvider.getActiveUUID())) {
            Log.d(TAG, "doTask, but account id is empty @@.");
            return -1;
        }

        int retCode = 0;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                "_id",
                "appid",
                "userid",
                "info",
                "type",
                "time"
        };
        // How you want the results sorted in the resulting Cursor
        String sortOrder = "_id ASC";

        // Only the current user's rows are sent, oldest first by _id.
        String selection = "userid = ?";
        String[] selectionArgs = { mProvider.getActiveUUID() };

        Cursor c = db.query(
                "UserStatsPostData",                      // The table to query
                projection,               // The columns to return
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                sortOrder                                 // The sort order
        );
        Log.d(TAG, "doTask, jobs size:" + c.getCount());

        String appid, info, type;
        long rowid;
        while(c.moveToNext()) {
            rowid = c.getLong(c.getColumnIndexOrThrow("_id"));
            appid = c.getString(c.getColumnIndexOrThrow("appid"));
            info = c.getString(c.getColumnIndexOrThrow("info"));
            type = c.getString(c.getColumnIndexOrThrow("type"));

            Log.d(TAG, "doTask, id:" + rowid + ", appid:" + appid + ", info:" + info + ", type:" + type);

            // The first failed upload stops the loop, so later rows wait for the next drain and
            // keep their order. Rows of any other type are neither sent nor deleted and do not
            // stop the loop.
            if (type.equals("DB_TYPE_STATS")) {
                if (uploadStats3("/api/optimusprime/v1/stat/", appid, info) == 0) {
                    // A row is deleted only after its upload returns 0, so a failed upload keeps
                    // it for a retry.
                    db.delete("UserStatsPostData", "_id = " + rowid, null);
                } else {
                    retCode = -1;
                    break;
                }
            } else if (type.equals("DB_TYPE_ACHIEVEMENT")) {
                if (uploadStats3("/api/optimusprime/v1/achievement/", appid, info) == 0) {
                    db.delete("UserStatsPostData", "_id = " + rowid, null);
                } else {
                    retCode = -1;
                    break;
                }
            }
        }
        c.close();
        Log.d(TAG, "-doTask. retCode=" + retCode);
        return retCode;
    }

    // Only wait upload stat task.
    int waitUploadStatTask() {
        int ret = -1;
        Log.d(TAG, "waitUploadStatTask+");

        Callable<Integer> task = new Callable<Integer>() {
            public Integer call() throws Exception {
                keepWaitingTask();
                return 0;
            }
        };
        Future<Integer> future = exeCachedThreadPool.submit(task);
        try {
            ret = future.get(1, TimeUnit.MINUTES);    // set max timeout = 1 min;
            Log.d(TAG, "waitUploadStatTask, future done, ret:" + ret);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
            ret = -2;
        }

        Log.d(TAG, "waitUploadStatTask-");
        return ret;
    }

    void keepWaitingTask() {
        Log.d(TAG, "keepWaitingTask, future list size=" + mFutureList.size());
        if (mFutureList.size() != 0) {
            int count = 1;
            int state = -1;
            while (mFutureList.size() != 0) {
                Future<Integer> head;
                // The lock covers only reading the head, so startTask can keep adding futures
                // while this thread blocks in get.
                synchronized (mFutureList) {
                    if (mFutureList.isEmpty()) {
                        break;
                    }
                    head = mFutureList.get(0);
                }
                try {
                    // wait and get uploading status.
                    Log.d(TAG, "waitTask, future done? " + head.isDone());
                    // Blocks outside the lock until the head drain finishes; since drains run in
                    // submission order on one thread, the head is the first one to complete.
                    state = head.get();   // This will wait until task is in ending state.
                    Log.d(TAG, "waitTask, future done? " + head.isDone() + ", ret=" + state);

                    // Remove it from to-wait list.
                    if(head.isDone()){
                        synchronized (mFutureList) {
                            mFutureList.remove(head);
                        }
                        Log.d(TAG, "waitTask, removed " + count + " from list");
                        count++;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    synchronized (mFutureList) {
                        mFutureList.remove(head);
                    }
                }
            }
        } else {
            Log.d(TAG, "keepWaitingTask, future list is empty");
        }
    }
}
