/*
 * Holds the process-wide preferences, database, icon cache, app state and version manager, each
 * created lazily by its synchronized getter, so two threads never build two copies. Other code
 * reaches them through getInstance with any Context of the process. onCreate registers the
 * notification channels before any screen or service runs. The version manager is built from the
 * preferences, so asking for it also creates those if needed.
 */
package com.brarilin.gbookmark;

import android.app.Application;
import android.content.Context;

import com.brarilin.gbookmark.config.AppState;
import com.brarilin.gbookmark.config.Prefs;
import com.brarilin.gbookmark.migrate.VersionManager;
import com.brarilin.gbookmark.notification.NotificationChannelFactory;
import com.brarilin.gbookmark.store.IconCache;
import com.brarilin.gbookmark.store.database.DB;

/**
 * The application. Each shared object is made on first use and kept for the life of the process.
 */
public class App extends Application {
    private Prefs mPrefs;
    private DB mDB;
    private IconCache mIconCache;
    private AppState mAppState;
    private VersionManager mVersionManager;

    public static App getInstance(Context context) {
        return (App) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationChannelFactory.createChannels(this);
    }

    public synchronized Prefs getPrefs() {
        if (mPrefs == null) {
            mPrefs = new Prefs(this);
        }
        return mPrefs;
    }

    public synchronized DB getDB() {
        if (mDB == null) {
            mDB = new DB(this);
        }
        return mDB;
    }

    public synchronized IconCache getIconCache() {
        if (mIconCache == null) {
            mIconCache = new IconCache(this);
        }
        return mIconCache;
    }

    public synchronized AppState getAppState() {
        if (mAppState == null) {
            mAppState = new AppState();
        }
        return mAppState;
    }

    public synchronized VersionManager getVersionManager() {
        if (mVersionManager == null) {
            // getPrefs locks the same instance while this lock is already held, so the call
            // re-enters without blocking.
            mVersionManager = new VersionManager(getPrefs());
        }
        return mVersionManager;
    }

    public boolean isMigrateRequired() {
        // The version check runs again on every call; a migration is required as long as that
        // check does not report completion.
        return !getVersionManager().checkVersionCode().isCompleted();
    }
}
