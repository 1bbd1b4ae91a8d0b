/*
 * Upgrades installs whose recorded code is below 31 by copying the legacy "googlebookmark.db" to
 * "bookmarks" and rewriting the copy in place. Conversion turns text timestamps into epoch
 * milliseconds, creates the current schema, copies rows into bookmark_table, hands labels to the
 * label collector, then drops the legacy tables. The old file is deleted only after conversion
 * returns, so a failure leaves it for a later attempt.
 */
package com.brarilin.gbookmark.migrate;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brarilin.gbookmark.store.DatabaseStore;
import com.brarilin.gbookmark.store.database.DatabaseHelper;
import com.brarilin.gbookmark.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Migration Guide
 * -> Ver 31
 */
class Migration31 {
    private static void update31(Context context, int version) throws IOException {
        // VersionManager reaches this only for recorded codes 1 to 69, since 0 and 70 or above are
        // marked complete first.
        if (version < 31) {
            File oldDBFile = context.getDatabasePath("googlebookmark.db");
            File newDBFile = context.getDatabasePath("bookmarks");

            System.out.println("check database ...");
            File file;
            // Leftover files are removed whether or not the old database exists.
            file = context.getDatabasePath("googlebookmark2.db");
            if (file.exists()) {
                file.delete();
            }
            file = context.getDatabasePath("_write_bookmarks");
            if (file.exists()) {
                file.delete();
            }
            if (oldDBFile.exists()) {
                System.out.println("googlebookmark.db is found");
                // Conversion runs on the copy, so the original file is untouched if it fails.
                Utils.copyFile(oldDBFile, newDBFile);
                System.out.println("copy to newDB");
                //convert DB
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(newDBFile, null);
                try {
                    update31_convertDB(context, db);
                    oldDBFile.delete();
                } finally {
                    db.close();
                }
            }
        }
    }

    private static void update31_convertDB(Context context, SQLiteDatabase db) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Cursor cursor = db.rawQuery("select url,timestamp from bookmark_entry", null);
        db.beginTransaction();
        // Rows are matched by url, so rows sharing a url all end with the timestamp of whichever
        // is read last.
        SQLiteStatement statement = db.compileStatement("update bookmark_entry set timestamp=? where url=?");
        try {
            while (cursor.moveToNext()) {
                // Text such as "2012-03-04 05:06:07" is read in the device's default time zone;
                // one unparseable row throws, and since setTransactionSuccessful() was not
                // reached, every timestamp update rolls back.
                long mtime = format.parse(cursor.getString(1)).getTime();
                statement.bindString(1, String.valueOf(mtime));
                statement.bindString(2, cursor.getString(0));
                statement.execute();
            }
            db.setTransactionSuccessful();
        } catch (ParseException e) {
            throw new RuntimeException("date formatting is failed", e);
        } finally {
            cursor.close();
            db.endTransaction();
        }

        // Creates the current tables in this same database; the legacy tables stay beside them
        // until the final drop.
        new DatabaseHelper(context).onCreate(db);
        //reinsert bookmark
        db.beginTransaction();
        try {
            // Copies rows oldest first, with flag 0 on every copied row.
            db.execSQL("insert into bookmark_table (name,element_id,url,label,note,favicon,mtime,flag) " +
                    " select title,id,url,label,annotation,icon_key,timestamp,0 from bookmark_entry order by timestamp;");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.beginTransaction();
        try {
            // Legacy favicon key 'default' becomes an empty string.
            db.execSQL("update bookmark_table set favicon='' where favicon='default'", new String[0]);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        //label update
        cursor = db.rawQuery("select label,mtime from bookmark_table", null);
        try {
            // The count check skips the collector when bookmark_table is empty, so store() runs
            // only after at least one append.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                DatabaseStore.LabelDataCollector collector = new DatabaseStore.LabelDataCollector();
                do {
                    // Labels are stored comma-joined per row; "a,b" with mtime 5 appends ["a","b"]
                    // with 5.
                    collector.append(cursor.getString(0).split(","), cursor.getLong(1));
                } while (cursor.moveToNext());
                collector.store(db);
            }
        } finally {
            cursor.close();
        }

        //drop legacy tables
        db.beginTransaction();
        try {
            // The drops come last, after every row has been copied out.
            db.execSQL("drop table if exists bookmark_entry");
            db.execSQL("drop table if exists bookmark_label");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    void migrate(Context context, int lastCode) throws IOException {
        update31(context, lastCode);
    }
}
