/*
 * Exercises BiLogDBHandler on Robolectric's SQLite. It inserts two rows into the transaction table
 * out of timestamp order and reads them back through a row visitor sorted by timestamp. It then
 * deletes one row by its row id and counts what remains, both for that id and for the whole table.
 */
package com.htc.vr.bilog;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BiLogDBHandlerTest {

    /**
     * Builds one log row; the environment is fixed because only the timestamp and content matter
     * to the assertions.
     */
    private static ContentValues log(long time, String content) {
        ContentValues values = new ContentValues();
        values.put(BiLogDBHandler.COLUMN_TIMESTAMP, time);
        values.put(BiLogDBHandler.COLUMN_ENVIRONMENT, "stage");
        values.put(BiLogDBHandler.COLUMN_CONTENT, content);
        return values;
    }

    @Test
    public void storesLogsReadsThemBackInOrderAndDeletesByRowId() {
        BiLogDBHandler db = new BiLogDBHandler(RuntimeEnvironment.getApplication());
        // Timestamp 200 goes in before 100, so the read-back order can only come from sorting and
        // not from insertion order; the returned row ids are kept for the delete below.
        long first = db.insertInto(BiLogDBHandler.TABLE_TRANS, log(200, "{\"b\":2}"));
        long second = db.insertInto(BiLogDBHandler.TABLE_TRANS, log(100, "{\"a\":1}"));

        final List<String> contents = new ArrayList<>();
        // Sorting on COLUMN_TIMESTAMP yields the 100 row, {"a":1}, before the 200 row, {"b":2}.
        int visited = db.inquireBy(BiLogDBHandler.TABLE_TRANS, null, null, null, BiLogDBHandler.COLUMN_TIMESTAMP,
                new BiLogDBHandler.AbstractQueryHelper<Void>() {
                    @Override
                    public boolean onVisitRow(Cursor c, Void args) {
                        contents.add(c.getString(c.getColumnIndexOrThrow(BiLogDBHandler.COLUMN_CONTENT)));
                        // The visitor returns true for every row, and the call's return value must
                        // count both visits, 2.
                        return true;
                    }
                }, null);
        assertEquals(Arrays.asList("{\"a\":1}", "{\"b\":2}"), contents);
        assertEquals(2, visited);

        // Deleting the list [first] removes just the timestamp-200 row, so the count is 1.
        assertEquals(1, db.delete(BiLogDBHandler.TABLE_TRANS, Arrays.asList(first)));
        // The second row's id must still match exactly one row.
        assertEquals(1, db.rowCountOf("SELECT COUNT(*) FROM " + BiLogDBHandler.TABLE_TRANS
                + " WHERE " + BiLogDBHandler.COLUMN_ROWID + " = ?", new String[] {String.valueOf(second)}));
        assertEquals(1, db.rowCountOf("SELECT COUNT(*) FROM " + BiLogDBHandler.TABLE_TRANS, null));
    }
}
