/*
 * Runs the migration on a thread started when the service is created, then reschedules sync alarms
 * once migrate() returns. stopSelf() runs on every path, including early return and exceptions.
 * Binding hands out a local binder exposing this instance.
 */
package com.brarilin.gbookmark.migrate;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.sync.JobManager;

public class VersionUpService extends Service {
    private VersionManager mVersionManager;

    private void run() {
        try {
            // Skips both migration and the alarm update when the version check already reports
            // completion.
            if (mVersionManager.checkVersionCode().isCompleted()) {
                return;
            }
            mVersionManager.migrate(this);
            JobManager.getInstance().updateAlarmManager(this);
        } finally {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mVersionManager = App.getInstance(this).getVersionManager();
        new Thread(() -> run()).start();
    }

    public class LocalBinder extends Binder {
        public VersionUpService getService() {
            return VersionUpService.this;
        }
    }
}
