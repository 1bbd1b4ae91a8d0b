/*
 * Keeps one DatabaseHelper for the bookmark database and runs every public operation as a task
 * through transaction, which holds this object's monitor. Close, delete, reload and restore each
 * close the helper first inside that lock, so no connection is held while the file is removed,
 * renamed or reopened. reloadDatabase reopens the database for reading and stores fresh bookmark
 * counts in the app state. Once the lock is released, it notifies observers.
 */
package com.brarilin.gbookmark.store.database;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.brarilin.gbookmark.App;

import java.io.File;
import java.util.Observable;

/**
 * データベース
 */
public class DB extends Observable {
    private final App mApp;
    private final File dbFile;
    private final DatabaseHelper dbHelper;

    public interface TransactionTask<T> {
        T transaction(DatabaseHelper db);
    }

    public DB(App app) {
        super();
        mApp = app;
        dbFile = app.getDatabasePath(DatabaseHelper.DB_NAME);
        dbHelper = new DatabaseHelper(app, DatabaseHelper.DB_NAME);
    }

    public void close() {
        transaction(db -> { db.close(); return null; });
    }

    /**
     * Tasks from different threads run one at a time. The task gets the helper itself, not an open
     * database, and opens what it needs.
     */
    public synchronized <T> T transaction(TransactionTask<T> fn) {
        return fn.transaction(dbHelper);
    }

    public void deleteDBFile() {
        transaction(db -> {
            db.close();
            return dbFile.delete();
        });
    }

    public void reloadDatabase() {
        transaction((DatabaseHelper db) -> {
            db.close();
            SQLiteDatabase rdb = db.getReadableDatabase();
            long count = DatabaseUtils.longForQuery(rdb,
                "select count(*) from bookmark_table", null);
            // Only rows whose label is exactly the empty string are counted here. Rows with a null
            // label are left out.
            long unlabeledCount = DatabaseUtils.longForQuery(rdb,
                "select count(*) from bookmark_table where label=''", null);
            mApp.getAppState()
                .updateBookmarkCount(mApp, count, unlabeledCount);
            return null;
        });
        // Observers are told only after the counts are stored, and outside the monitor.
        setChanged();
        notifyObservers();
    }

    public boolean restoreFrom(File gbookmark_file) {
        return transaction(db -> {
            db.close();
            // renameTo's result is passed straight back, with false meaning the file was not
            // moved. Because the helper is closed, the next open reads the moved file.
            return gbookmark_file.renameTo(dbFile);
        });
    }
}
