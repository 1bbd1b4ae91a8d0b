package com.brarilin.gbookmark.migrate;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Migration Guide
 * -> Ver 70
 */
class Migration70 {
    /**
     * For recorded codes below 70, removes the stored "max_sync_num" so Prefs.getSyncMax() falls
     * back to its default of 0.
     */
    public void migrate(Context context, int lastCode) {
        if (lastCode < 70) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .remove("max_sync_num")
                    .commit();
        }
    }
}
