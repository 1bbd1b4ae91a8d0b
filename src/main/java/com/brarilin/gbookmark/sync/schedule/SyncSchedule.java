package com.brarilin.gbookmark.sync.schedule;

import android.content.Context;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.config.Prefs;

/**
 * The periodic sync settings read at one moment, {@link #now}.
 */
public class SyncSchedule {
    public final long now;
    public final long lastSyncTime;
    public final boolean onlyWifi;
    private final long intervalMillis;

    SyncSchedule(long now, long lastSyncTime, long intervalMillis, boolean onlyWifi) {
        this.now = now;
        this.lastSyncTime = lastSyncTime;
        this.intervalMillis = intervalMillis;
        this.onlyWifi = onlyWifi;
    }

    public static SyncSchedule create(Context context, long now) {
        Prefs prefs = App.getInstance(context).getPrefs();
        return new SyncSchedule(now, prefs.getLastSyncTime(), prefs.getSyncIntervalMillis(),
                prefs.syncOnlyWifi());
    }

    /**
     * A zero interval turns periodic sync off.
     */
    public boolean isAutoSyncEnabled() {
        return intervalMillis > 0;
    }

    /**
     * The last sync time plus the interval, as Prefs.getNextSyncTime.
     */
    public long nextScheduleTime() {
        return lastSyncTime + intervalMillis;
    }

    /**
     * True when periodic sync is on and its next time is not after now.
     */
    public boolean shouldSyncNow() {
        return isAutoSyncEnabled() && nextScheduleTime() <= now;
    }
}
