/*
 * Reads url/favicon pairs from the bookmark table to feed favicon downloading. The database is
 * either handed in directly or obtained from a helper with getReadableDatabase.
 */
package com.brarilin.gbookmark.store.favicon;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brarilin.gbookmark.platform.CursorRowList;
import com.brarilin.gbookmark.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * FaviconDBアクセス用のDao
 */
class FaviconDao {
    private final SQLiteDatabase mDB;

    public FaviconDao(SQLiteDatabase db) {
        mDB = db;
    }

    public FaviconDao(SQLiteOpenHelper helper) {
        this(helper.getReadableDatabase());
    }

    private Cursor rawQuery(String sqlQuery, Object... bindings) {
        return mDB.rawQuery(sqlQuery, StringUtils.toArray(bindings));
    }

    public List<FaviconLink> queryAllFaviconLinks(int offset) {
        Cursor c = rawQuery(
                "select url,favicon from bookmark_table" +
                        " order by _id limit -1 offset ?", offset);
        try {
            // Rows are copied into an ArrayList while the cursor is still open, and the finally
            // block then closes the cursor.
            return new ArrayList<>(new CursorRowList<FaviconLink>(c) {
                @Override
                protected FaviconLink createRow(Cursor cur) {
                    return new FaviconLink(
                            cur.getString(0),
                            cur.getString(1).replaceFirst("/", "://"));
                }
            });
        } finally {
            c.close();
        }
    }
}
