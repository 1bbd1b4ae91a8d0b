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
    private final long nextScheduleTime;

    SyncSchedule(long now, long lastSyncTime, long nextScheduleTime, boolean onlyWifi) {
        this.now = now;
        this.lastSyncTime = lastSyncTime;
        this.nextScheduleTime = nextScheduleTime;
        this.onlyWifi = onlyWifi;
    }

    public static SyncSchedule create(Context context, long now) {
        Prefs prefs = App.getInstance(context).getPrefs();
        return new SyncSchedule(now, prefs.getLastSyncTime(), prefs.getNextSyncTime(),
                prefs.syncOnlyWifi());
    }

    /**
     * A zero interval turns periodic sync off.
     */
    public boolean isAutoSyncEnabled() {
        return new SyncTime(nextScheduleTime).available();
    }

    /**
     * The last sync time plus the interval (Prefs.getNextSyncTime).
     */
    public long nextScheduleTime() {
        return nextScheduleTime;
    }

    /**
     * True when periodic sync is on and its next time is not after now.
     */
    public boolean shouldSyncNow() {
        return isAutoSyncEnabled() && nextScheduleTime() <= now;
    }
}
