package com.brarilin.gbookmark.sync.schedule;

import java.util.Date;

/**
 * The next periodic sync time; 0 when periodic sync is off (see Prefs.getNextSyncTime).
 */
public class SyncTime {
    private final long nextSyncTime;

    public SyncTime(long nextSyncTime) {
        this.nextSyncTime = nextSyncTime;
    }

    public boolean available() {
        return nextSyncTime != 0;
    }

    @Override
    public String toString() {
        return "next sync: " + (available() ? String.valueOf(new Date(nextSyncTime)) : "off");
    }
}
