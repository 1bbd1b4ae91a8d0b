package com.brarilin.gbookmark.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock, taken by lock() and let go by release().
 */
public class WakeLockHolder {
    private final PowerManager.WakeLock mWakeLock;

    public WakeLockHolder(Context context, String tag) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        mWakeLock.setReferenceCounted(false);
    }

    public void lock() {
        mWakeLock.acquire();
    }

    /**
     * Does nothing when the lock is not held.
     */
    public void release() {
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
