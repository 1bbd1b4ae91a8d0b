/*
 * A started service, launched for example by the pre-Lollipop alarm, that runs one sync at a time.
 * onCreate builds a BookmarkSyncServiceAdapter with a foreground notification and stopSelf as its
 * finish callback. Each onStartCommand re-posts the running state and passes the intent on; the
 * adapter ignores the start while a sync thread is alive.
 */
package com.brarilin.gbookmark.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.platform.ForegroundNotification;

public class BookmarkSyncService extends Service {
    BookmarkSyncServiceAdapter serviceAdapter;

    public static Intent createIntent(Context context, int op) {
        Intent intent = new Intent(context, BookmarkSyncService.class);
        intent.putExtra("op", op);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ErrorReporter.debug_log(this, "onCreate: " + hashCode());
        serviceAdapter = new BookmarkSyncServiceAdapter(this,
                ForegroundNotification.create(this), this::stopSelf);

        serviceAdapter.startForeground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ErrorReporter.debug_log(this, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceAdapter.startForeground();
        serviceAdapter.onStart(intent, startId);

        // The service is not recreated after the system kills it; the next run comes from the
        // rescheduled alarm.
        return START_NOT_STICKY;
    }
}
