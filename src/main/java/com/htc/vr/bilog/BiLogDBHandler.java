/*
 * Keeps a local SQLite store of two log tables, each capped by a trigger, and offers insert,
 * query, count and delete helpers over it. SQLiteOpenHelper calls onCreate, onUpgrade or
 * onDowngrade when the stored version differs from DATABASE_VERSION, and those methods step
 * through versions one at a time. Each helper opens its own database handle and closes it before
 * returning, so no connection is held between calls. Queries hand rows to an IQueryHelper, which
 * decides whether the cursor is walked and when the walk stops, and then gets a final callback
 * with the database still open.
 */
package com.htc.vr.bilog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

class BiLogDBHandler extends SQLiteOpenHelper {

    private static final String TAG = "[VrBi 25][DB]";

    static final String TABLE_TRANS = "bi_logs";
    static final String TABLE_TWITTER = "twitter_event";

    static final String COLUMN_ROWID = "_ID";
    static final String COLUMN_TIMESTAMP = "timestamp";
    static final String COLUMN_ENVIRONMENT = "environment";
    static final String COLUMN_CONTENT = "content";

    private static final String CREATE_TABLE =
          "CREATE TABLE " + TABLE_TRANS
        + "(" + COLUMN_ROWID + " INTEGER PRIMARY KEY,"
              + COLUMN_TIMESTAMP + " INT,"
              + COLUMN_ENVIRONMENT + " TEXT,"
              + COLUMN_CONTENT + " TEXT)";

    private static final String CREATE_TABLE_TWITTER =
            "CREATE TABLE " + TABLE_TWITTER
            + "(" + COLUMN_ROWID + " INTEGER PRIMARY KEY,"
            + COLUMN_TIMESTAMP + " INT,"
            + COLUMN_CONTENT + " TEXT)";

    private static final String DROP_TABLE_TWITTER = "DROP TABLE " + TABLE_TWITTER;

    /**
     * After each insert, once the table holds more than 10000 rows, this deletes every row whose
     * timestamp equals the oldest one; if several rows share that timestamp, all of them are
     * removed at once.
     */
    private static final String DELETE_TRIGGER =
            "CREATE TRIGGER DeleteOneRecordOnOverflow "
          + "AFTER INSERT ON " + TABLE_TRANS + " "
          + "FOR EACH ROW "
          + "WHEN (SELECT COUNT(*) FROM " + TABLE_TRANS + " ) > 10000  "
          + "BEGIN "
          + "DELETE FROM " + TABLE_TRANS + " "
          + "WHERE " + COLUMN_TIMESTAMP + " = (SELECT MIN(" + COLUMN_TIMESTAMP + ") FROM " + TABLE_TRANS + "); "
          + "END;";

    private static final String DELETE_TRIGGER_TWITTER =
            "CREATE TRIGGER DeleteOneRecordOnOverflow_twitter "
                    + "AFTER INSERT ON " + TABLE_TWITTER + " "
                    + "FOR EACH ROW "
                    + "WHEN (SELECT COUNT(*) FROM " + TABLE_TWITTER + " ) > 10000  "
                    + "BEGIN "
                    + "DELETE FROM " + TABLE_TWITTER + " "
                    + "WHERE " + COLUMN_TIMESTAMP + " = (SELECT MIN(" + COLUMN_TIMESTAMP + ") FROM " + TABLE_TWITTER + "); "
                    + "END;";

    static final String DATABASE_NAME = "VrBiLog";
    /**
     * Raising this makes onUpgrade run once for each step from the stored version, so each new
     * step needs its own case there and a matching undo case in onDowngrade.
     */
    static final int DATABASE_VERSION = 3;

    public BiLogDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install builds the full version-3 schema directly, so onUpgrade is not run for
        // it.
        db.execSQL(CREATE_TABLE);
        db.execSQL(DELETE_TRIGGER);
        db.execSQL(CREATE_TABLE_TWITTER);
        db.execSQL(DELETE_TRIGGER_TWITTER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        while (oldVersion < newVersion) {
            // The switch reads the old value before incrementing it, so each pass applies the step
            // from that version to the next; going from 1 to 3, case 1 adds the trigger and then
            // case 2 adds the second table and its trigger.
            switch (oldVersion++) {
                // 1 -> 2 Create DB trigger
                case 1:
                    db.execSQL(DELETE_TRIGGER);
                    break;

                case 2:
                    db.execSQL(CREATE_TABLE_TWITTER);
                    db.execSQL(DELETE_TRIGGER_TWITTER);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        while (oldVersion > newVersion) {
            // Each case undoes the step that produced that version: going from 3 to 1 first drops
            // the twitter table, whose trigger SQLite drops with it, and then drops the main
            // table's trigger.
            switch (oldVersion--) {
                case 2:
                    db.execSQL("DROP TRIGGER DeleteOneRecordOnOverflow");
                    break;

                case 3:
                    db.execSQL(DROP_TABLE_TWITTER);
                    break;

                default:
                    break;
            }
        }
    }

    public long insertInto(String table, String nullColumnHack, ContentValues values) throws android.database.SQLException{
        SQLiteDatabase db = getWritableDatabase();
        // Insert returns the new row ID, or -1 on failure, and that value is passed back
        // unchanged.
        long returnVal = db.insert(table, nullColumnHack, values);
        if (returnVal == -1)
            DebugLog.d(TAG, "Insert into table \"" + table + "\" failed");
        else
            DebugLog.d(TAG, "Insert into table \"" + table + "\" with row ID: " + returnVal);
        // The handle is closed after every insert, so each call opens the database again.
        db.close();
        return returnVal;
    }

    public long insertInto(String table, ContentValues values) throws android.database.SQLException {
        return insertInto(table, null, values);
    }

    /**
     * Callbacks run in this order: beforeVisitRows once, onVisitRow for each row until it returns
     * false, then afterVisitRows once while the database is still open.
     */
    public interface IQueryHelper<T> {
        /**
         * @return true if the rows should be visited
         */
        boolean beforeVisitRows(Cursor c, T selectedArgs);
        /**
         * @return true if you want to continue iterating
         */
        boolean onVisitRow(Cursor c, T selectedArgs);
        void afterVisitRows(SQLiteDatabase db, T selectedArgs);
    }

    /**
     * Subclasses only need to implement onVisitRow; by default every query result is visited and
     * nothing runs afterwards.
     */
    public static abstract class AbstractQueryHelper<T> implements IQueryHelper<T> {
        @Override
        public void afterVisitRows(SQLiteDatabase db, T selectedArgs) {
        }

        @Override
        public boolean beforeVisitRows(Cursor c, T selectedArgs) {
            return true;
        }
    }

    public <T> int inquireBy(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                      String orderBy, IQueryHelper<T> visitor, T selectedArgs) throws android.database.SQLException {
        int rowCount = 0;
        // The database and the cursor are both closed when this block exits, so a visitor must not
        // keep the Cursor beyond its callbacks.
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor c = db.query(distinct, table, columns, selection, selectionArgs, null, null, orderBy, null)) {
            if (visitor != null && visitor.beforeVisitRows(c, selectedArgs) && c != null && c.getCount() > 0) {
                // Visit rows one by one.
                c.moveToFirst();
                // A row for which onVisitRow returns false ends the walk and is not counted, so
                // the result is the number of rows accepted; for example, returning false on the
                // third row gives 2.
                while (!c.isAfterLast() && visitor.onVisitRow(c, selectedArgs)) {
                    rowCount++;
                    c.moveToNext();
                }
                DebugLog.d(TAG, String.valueOf(rowCount) + " row(s) have been visited");
                visitor.afterVisitRows(db, selectedArgs);
            } else {
                // Only return the row count.
                rowCount = (c == null || c.isClosed()) ? 0 : c.getCount();
                DebugLog.d(TAG, "Found " + rowCount + " row(s), but not visited");
            }
        }
        return rowCount;
    }

    public <T> int inquireBy(String table, String[] columns, String selection, String[] selectionArgs,
                      String orderBy, IQueryHelper<T> visitor, T selectedArgs) throws android.database.SQLException {
        return inquireBy(false, table, columns, selection, selectionArgs, orderBy, visitor, selectedArgs);
    }

    /**
     * Expects a query whose first row has a number in its first column, such as SELECT COUNT(*),
     * and returns that number.
     */
    public int rowCountOf(String sql, String[] selectionArgs) throws android.database.SQLException {
        int rowCount = 0;
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor c = db.rawQuery(sql, selectionArgs)) {
            if (c != null) {
                c.moveToFirst();
                rowCount = c.getInt(0);
            }
        }
        return rowCount;
    }

    public int delete(String table, List<Long> rowIds) throws android.database.SQLException {
        // Builds a comma-separated list for the IN clause; for example, IDs 4, 7 and 9 become
        // "4,7,9". The IDs are Long values, so they are written as plain digits.
        StringBuilder rowIdCollection = new StringBuilder();
        for (Long rowId : rowIds) {
            if (rowIdCollection.length() > 0) rowIdCollection.append(",");
            rowIdCollection.append(rowId);
        }
        int rowCount = 0;
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Returns how many rows the delete removed.
            rowCount = db.delete(table, COLUMN_ROWID + " IN (" + rowIdCollection + ")", null);
        }
        return rowCount;
    }
}
