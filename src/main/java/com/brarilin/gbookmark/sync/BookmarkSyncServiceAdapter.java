/*
 * Shared sync engine for BookmarkSyncService and BookmarkSyncJobService. onStart starts a worker
 * thread unless one is running, and that thread calls executeSync. executeSync syncs bookmarks
 * through BookmarkSync, reschedules, may bind to FaviconDownloadService and block until it reports
 * completion, and in all cases ends by clearing the worker slot, running onFinish, rescheduling
 * and calling the host's finish callback. ServiceResource groups the side effects: prefs, wake
 * lock, local broadcasts, state notifications and toasts. ReportResult maps exceptions to status
 * codes and messages.
 */
package com.brarilin.gbookmark.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.config.Prefs;
import com.brarilin.gbookmark.network.AuthException;
import com.brarilin.gbookmark.platform.ForegroundNotification;
import com.brarilin.gbookmark.platform.MessengerServiceConnection;
import com.brarilin.gbookmark.store.DatabaseStore;
import com.brarilin.gbookmark.store.database.DB;
import com.brarilin.gbookmark.store.favicon.FaviconLink;
import com.brarilin.gbookmark.util.Holder;
import com.brarilin.gbookmark.util.NotificationHelper;
import com.brarilin.gbookmark.util.WakeLockHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

class BookmarkSyncServiceAdapter {
    /**
     * Set just before BookmarkSync runs and cleared at the end of executeSync; being weak, it does
     * not keep the service alive, and isAlive reads it.
     */
    private static WeakReference<Service> self;
    /**
     * Empty means no sync is running; onStart checks it before starting a thread.
     */
    private final Holder<Thread> workerThread = new Holder.SynchronizedHolder<>(null);

    private ServiceResource mServiceResource;

    private ServiceCallback mServiceCallback;

    interface ServiceCallback {
        void finishService();
    }

    private  Service mService;

    static class ReportResult {
        /**
         * LinkedHashMap keeps insertion order, and detect returns the first matching type, so
         * specific types must come before Exception. Example: a FileNotFoundException matches
         * IOException and gives status 7, which is not critical.
         */
        static final Map<Class<?>, ReportResult> typeMap;

        static {
            Map<Class<?>, ReportResult> map = new LinkedHashMap<>();

            map.put(AuthException.class, new ReportResult(6, R.string.error_login_failed, false));
            map.put(IOException.class, new ReportResult(7, R.string.error_connect_failed, false));
            map.put(SQLiteDatabaseCorruptException.class, new ReportResult(8, R.string.error_store_failed, true));
            map.put(Exception.class, new ReportResult(9, R.string.error_unknown, true));

            typeMap = Collections.unmodifiableMap(map);
        }

        final int statusCode;
        final int message_id;
        final boolean critical;

        ReportResult(int statusCode, int message_id, boolean critical) {
            this.statusCode = statusCode;
            this.message_id = message_id;
            this.critical = critical;
        }

        static ReportResult detect(Exception e) {
            if (e == null)
                return null;

            for (Class<?> clazz : typeMap.keySet()) {
                if (clazz.isInstance(e)) {
                    return typeMap.get(clazz);
                }
            }

            return new ReportResult(9, R.string.error_unknown, true);
        }
    }

    static class BackGroundToast {
        /**
         * The no-arg Handler binds to the looper of the thread building the adapter, which is the
         * host's onCreate or onStartJob on the main thread, so the worker thread can post toasts
         * through it.
         */
        private final Handler handler_ = new Handler();
        final boolean available;

        BackGroundToast(boolean available) {
            this.available = available;
        }

        void show(Context context, int id) {
            if (!available) return;

            handler_.post(() -> Toast.makeText(context, id, Toast.LENGTH_LONG).show());
        }
    }

    static class RequestArgs {
        final boolean fullSync;
        final boolean autoLogin;

        RequestArgs(boolean fullSync, boolean autoLogin) {
            this.fullSync = fullSync;
            this.autoLogin = autoLogin;
        }

        static RequestArgs from(Intent intent) {
            // A null intent and missing extras both mean a full sync with auto login.
            if(intent == null) return new RequestArgs(true, true);
            return new RequestArgs(
                    intent.getBooleanExtra("fullSync", true),
                    intent.getBooleanExtra("autoLogin", true));
        }
    }

    static class ServiceResource {
        final Service mService;
        final Prefs mPref;

        final WakeLockHolder mWakeLock;
        final LocalBroadcastManager mLocalBroadcast;
        final ForegroundNotification mForeground;

        final NotifyWorker notifyWorker;
        final BackGroundToast toast = new BackGroundToast(true);

        ServiceResource(Service service, ForegroundNotification notification) {
            this.mService = service;
            this.mWakeLock = new WakeLockHolder(service, service.getClass().getName());
            this.mForeground = notification;
            this.notifyWorker = new NotifyWorker.Impl(service, mForeground);
            this.mLocalBroadcast = LocalBroadcastManager.getInstance(service);
            this.mPref = new Prefs(service);
        }

        Prefs getPrefs() {
            return this.mPref;
        }

        void onBookmarkSynced() {
            // Stores the completion time and sends UPDATE so local receivers learn the bookmark
            // data changed.
            mPref.setSyncCompleted(System.currentTimeMillis());
            mLocalBroadcast.sendBroadcast(new Intent("com.brarilin.gbookmark.action.UPDATE"));
        }

        void onError(Exception e) {
            // The status code is used twice, as the notification state and as the error_code
            // broadcast extra. Example: an AuthException gives status 6 with the login-failed
            // message and is not critical.
            ReportResult result = ReportResult.detect(e);
            ErrorReporter.handleException(this, result.critical, e);
            notifyWorker.updateState(result.statusCode);

            toast.show(mService, result.message_id);

            Intent intent = new Intent("com.brarilin.gbookmark.action.SYNC_ERROR");
            intent.putExtra("error_code", result.statusCode);
            mLocalBroadcast.sendBroadcast(intent);
        }

        void onFinish() {
            // Runs on every outcome, so the completion time is written even after an error.
            App.getInstance(mService).getPrefs().setSyncCompleted(System.currentTimeMillis());
            mWakeLock.release();
            notifyWorker.shutdown();

            mLocalBroadcast.sendBroadcast(new Intent("com.brarilin.gbookmark.action.SYNC_COMPLETE"));
        }

        void onStart() {
            // Held from before the download until onFinish, so the device stays awake for the
            // whole run.
            mWakeLock.lock();

            mLocalBroadcast.sendBroadcast(new Intent("com.brarilin.gbookmark.action.SYNC_START"));
            toast.show(mService, R.string.status_sync_start);
        }

        void onStartFaviconLoad() {
            notifyWorker.updateState(4);
        }

        void onSuccess() {
            notifyWorker.updateState(5);
            toast.show(mService, R.string.status_sync_complete);
        }
    }

    /**
     * Inner class so it can call updateFavicon. On connect it sends message 1 with the last known
     * progress. The service answers with message 2 for each favicon, carrying progress in arg1 and
     * arg2, and message 3 when done. bindSync blocks the calling thread until completion or
     * disconnection.
     */
    class FaviconServiceConnection extends MessengerServiceConnection {
        boolean mFinished;
        final Object bindGuard = new Object();

        int mProgress;
        int mProgressMax;

        FaviconServiceConnection(Context context) {
            super(context);
        }

        void bindSync() throws InterruptedException {
            // Reset before binding so a completion from an earlier run cannot end this wait; if
            // bindService fails, the method returns without waiting.
            mFinished = false;
            if (bindService(new Intent(context, FaviconDownloadService.class))) {
                synchronized (bindGuard) {
                    // The completion can arrive before this wait starts, so mFinished is checked.
                    while (!mFinished) {
                        bindGuard.wait();
                    }
                }
            }
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // progress
                case 2:
                    // Kept so the next connection's start request carries the last progress.
                    mProgress = message.arg1;
                    mProgressMax = message.arg2;
                    updateFavicon(FaviconLink.from(message.getData()), mProgress, mProgressMax);
                    break;

                // complete
                case 3:
                    mFinished = true;
                    try {
                        unbind();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();

                    } finally {
                        // notifyAll is in finally, so the waiting sync thread is woken even when
                        // unbind throws.
                        synchronized (bindGuard) {
                            bindGuard.notifyAll();
                        }
                    }

                    break;
            }
        }

        @Override
        public void onServiceConnected() {
            ErrorReporter.info_log("connected to favicon service");
            // request to start downloading favicons
            Message m = Message.obtain(null, 1, mProgress, mProgressMax);
            try {
                sendMessageForReply(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected() {
            // A disconnection also ends the wait, so the sync thread is not left blocked when the
            // favicon service goes away.
            synchronized (bindGuard) {
                mFinished = true;
                bindGuard.notifyAll();
            }
        }
    }
    private FaviconServiceConnection faviconService;

    private DB mDB;

    BookmarkSyncServiceAdapter(Service service, ForegroundNotification notification, ServiceCallback callback) {
        this.mService = service;
        this.mServiceCallback = callback;

        mServiceResource = new ServiceResource(mService, notification);
        faviconService = new FaviconServiceConnection(mService);

        mDB = App.getInstance(mService).getDB();
    }

    /**
     * Order matters: the wake lock and start broadcast come first, bookmarks are stored before
     * favicons, and cleanup always follows.
     */
    private void executeSync(RequestArgs args) {

        try {
            try {
                mServiceResource.onStart();
                Prefs prefs = mServiceResource.getPrefs();

                BookmarkSync sync = new BookmarkSync();
                sync.notifyWorker = mServiceResource.notifyWorker;
                sync.commitInterval = 200;
                // The XML download limit comes from the user's sync-max setting.
                sync.downloadLimit = prefs.getSyncMax();

                self = new WeakReference<>(mService);
                sync.sync(mService);

                mServiceResource.onBookmarkSynced();
                // Reschedules after a successful bookmark sync; the finally block reschedules
                // again on every outcome.
                AlarmManagerService.updateAlarm(mService);

                // Favicons load only on a full sync with the preference on, and bindSync blocks
                // this worker thread until they finish.
                if (args.fullSync && prefs.enableDownloadFavicon()) {
                    mServiceResource.onStartFaviconLoad();
                    faviconService.bindSync();
                }

                mServiceResource.onSuccess();

            } catch (SQLiteException e) {
                // Both handlers go through onError, where ReportResult picks the status from the
                // exception type.
                mServiceResource.onError(e);
            } catch (Exception e) {
                mServiceResource.onError(e);
            }
        } finally {
            // Cleared first, so the adapter accepts a new start request while the cleanup runs.
            workerThread.set(null);
            mServiceResource.onFinish();
            AlarmManagerService.updateAlarm(mService);
            // Depending on the host, this stops the service or calls jobFinished.
            mServiceCallback.finishService();
            self = null;
        }
    }

    static boolean isAlive() {
        WeakReference<Service> ref = self;
        return ref != null && ref.get() != null;
    }

    private void updateFavicon(FaviconLink link, int progress, int progressMax) {
        mServiceResource.notifyWorker.updateProgress(progress, progressMax);
        if (link != null) {
            // Each progress message that carries a link is stored in its own transaction; a
            // message without a link only updates the progress.
            mDB.transaction((db) -> {
                new DatabaseStore(App.getInstance(mService), null)
                        .storeFavicon(link.srcURL, link.getLocalCachePath());
                return null;
            });
        }
    }

    void onStart(Intent intent, int startId) {
        ErrorReporter.debug_log(this, "onStart: " + startId + "(" + hashCode() + ")");

        try {
            // A start while a sync is running is ignored and its intent is dropped.
            if(workerThread.isEmpty()) {
                NotificationHelper.cancelGlobal(mService);

                final RequestArgs args = RequestArgs.from(intent);
                workerThread.set(new Thread(() -> executeSync(args)));
                workerThread.get().start();
            }

        } catch (Exception e) {
            e.printStackTrace();
            mServiceCallback.finishService();
        }
    }

    void startForeground() {
        // Posts state 1 through the notify worker; the service calls this on create and on every
        // start.
        mServiceResource.notifyWorker.updateState(1);
    }
}
