/*
 * Turns sync state codes into the sync notification. updateState stores a state and redraws with a
 * count and max of 0, and updateProgress redraws with new counts under the stored state. States 1
 * to 4 keep the service in the foreground with a progress text. State 6 posts a separate login
 * notice under id 0. States 5 and 7 to 9 leave the foreground and post a final notification 1
 * whose ticker holds the result.
 */
package com.brarilin.gbookmark.sync;

import android.app.Service;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.platform.ForegroundNotification;

import java.util.Locale;

public interface NotifyWorker {
    void shutdown();

    void updateProgress(int count, int max);

    void updateState(int state);

    class Impl implements NotifyWorker {
        final Service service;
        final ForegroundNotification foreground;
        /**
         * Holds the last value given to updateState. Until then it is 0, which falls to default,
         * so updateProgress draws nothing.
         */
        int last_state;

        public Impl(Service svc, ForegroundNotification fg) {
            service = svc;
            foreground = fg;
        }

        @Override
        public void shutdown() {
            foreground.stopForeground(service, Service.STOP_FOREGROUND_REMOVE);
        }

        @Override
        public void updateProgress(int count, int max) {
            BookmarkSyncNotification n = new BookmarkSyncNotification();
            // Only the final states 5 and 7 to 9 set this local. The cases that return set
            // n.ticker directly.
            String ticker = null;

            switch (last_state) {
                case 1:
                    n.action = BookmarkSyncNotification.Action.GotoMain;
                    n.body = "downloading bookmark ...";
                    n.foreground = true;
                    n.ticker =  "gbookmark sync start";

                    foreground.update(service, 1, n.build(service));
                    return;
                case 2:
                    n.action = BookmarkSyncNotification.Action.GotoMain;
                    // For example, a count of 3 and a max of 10 give "syncing bookmark 3/10".
                    // Locale.US keeps the digits ASCII.
                    n.body = String.format(Locale.US, "syncing bookmark %d/%d", count, max);
                    n.foreground = true;
                    n.ticker =  null;

                    foreground.update(service, 1, n.build(service));
                    return;
                case 3:
                    n.action = BookmarkSyncNotification.Action.GotoMain;
                    n.body = "building labels ...";
                    n.foreground = true;
                    n.ticker =  null;

                    foreground.update(service, 1, n.build(service));
                    return;
                case 4:
                    n.action = BookmarkSyncNotification.Action.GotoMain;
                    n.body = String.format(Locale.US, "download favicon %d/%d", count, max);
                    n.foreground = true;
                    n.ticker =  null;

                    foreground.update(service, 1, n.build(service));
                    return;
                case 5:
                    n.action = BookmarkSyncNotification.Action.GotoMain;
                    n.body = "sync complete";
                    n.foreground = false;
                    ticker =  "gbookmark sync complete";
                    break;
                case 6:
                    n.action = BookmarkSyncNotification.Action.GotoLogin;
                    n.body = service.getString(R.string.error_login_failed);
                    n.foreground = false;
                    n.ticker =  null;

                    // The notice is posted under id 0, apart from notification 1. The foreground
                    // state is not ended here.
                    foreground.notify(0, n.build(service));
                    return;
                case 7:
                    n.action = BookmarkSyncNotification.Action.GotoMain;
                    n.body = "";
                    n.foreground = false;
                    ticker =  service.getString(R.string.error_connect_failed);
                    break;
                case 8:
                    n.action = BookmarkSyncNotification.Action.GotoMain;
                    n.body = "";
                    n.foreground = false;
                    ticker =  service.getString(R.string.error_store_failed);
                    break;
                case 9:
                    n.action = BookmarkSyncNotification.Action.GotoMain;
                    n.body = "";
                    n.foreground = false;
                    ticker =  service.getString(R.string.error_unknown);
                    break;
                default:
                    return;
            }

            n.ticker = ticker;
            // The foreground notification is removed first, then id 1 is posted again with
            // foreground false as the final message.
            foreground.stopForeground(service, Service.STOP_FOREGROUND_REMOVE);
            foreground.update(service, 1, n.build(service));
        }

        @Override
        public void updateState(int state) {
            last_state = state;
            // The counts reset to 0, so states 2 and 4 show 0/0 until the next updateProgress
            // call.
            updateProgress(0, 0);
        }
    }
}
