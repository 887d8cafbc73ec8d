/*
 * Manages the SQLite file PostData.db at version 1, with one table of rows holding app id, user
 * id, type, info and time as TEXT, plus the integer _id primary key from BaseColumns. getInstance
 * hands out one shared helper built from the application context. Any version change, up or down,
 * drops the table and creates it again, so every stored row is lost.
 */
package com.htc.store.sdk.uranus.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class StatsDBHelper extends SQLiteOpenHelper {

    private static StatsDBHelper mInstance = null;

    public static StatsDBHelper getInstance(Context ctx) {

        if (mInstance == null) {
            // Uses the application context so the long-lived shared instance does not keep the
            // caller's own context alive.
            mInstance = new StatsDBHelper(ctx.getApplicationContext());
        }

        return mInstance;
    }

    private StatsDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + StatsDBHelper.PostDataEntry.TABLE_NAME + " (" +
            StatsDBHelper.PostDataEntry._ID + " INTEGER PRIMARY KEY," +
            StatsDBHelper.PostDataEntry.COLUMN_NAME_APPID + " TEXT," +
            StatsDBHelper.PostDataEntry.COLUMN_NAME_USERID + " TEXT," +
            StatsDBHelper.PostDataEntry.COLUMN_NAME_TYPE + " TEXT," +
            StatsDBHelper.PostDataEntry.COLUMN_NAME_INFO + " TEXT," +
            StatsDBHelper.PostDataEntry.COLUMN_NAME_TIME + " TEXT)";

    public static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + StatsDBHelper.PostDataEntry.TABLE_NAME;

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop first, then recreate from SQL_CREATE_ENTRIES; no rows are carried over.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A lower version is handled like an upgrade, with the same drop and recreate.
        onUpgrade(db, oldVersion, newVersion);
    }

    public static class PostDataEntry implements BaseColumns {
        public static final String TABLE_NAME = "UserStatsPostData";
        public static final String COLUMN_NAME_APPID = "appid";
        public static final String COLUMN_NAME_USERID = "userid";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_INFO = "info";
        public static final String COLUMN_NAME_TIME = "time";
    }

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "PostData.db";

}
