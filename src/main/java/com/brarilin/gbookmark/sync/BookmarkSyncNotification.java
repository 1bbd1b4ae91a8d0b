/*
 * Describes one sync notification and builds it. The caller fills body, ticker, foreground and
 * action; build turns the action into a tap target that opens the bookmark browser or the web
 * login screen. From Android O it uses Notification.Builder with the "general" channel, before
 * that NotificationCompat.Builder. A foreground notification is ongoing and never auto-cancelled,
 * while other ones are dismissed when tapped.
 */
package com.brarilin.gbookmark.sync;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.BookmarkBrowserActivity;
import com.brarilin.gbookmark.activity.WebLoginActivity;

public class BookmarkSyncNotification  {

    public enum Action {
        GotoMain,
        GotoLogin,
    }

    public CharSequence body;
    public CharSequence ticker;
    public boolean foreground;
    public Action action;

    public Notification build(Context context) {
        PendingIntent pendingIntent = null;
        // action must be set before build; switching on a null enum throws NullPointerException.
        switch (action)
        {
            case GotoMain:
                Intent intent = new Intent(context, BookmarkBrowserActivity.class);
                // The activity is started from a notification rather than from an activity, hence
                // the new-task flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras with
                // this intent's.
                pendingIntent = PendingIntent.getActivity(context, 1, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                break;

            case GotoLogin:
                Intent loginIntent = WebLoginActivity.newIntent(context);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, loginIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                break;
        }

        // From Android O a notification needs a channel id, passed here as "general"; both
        // branches set the same fields.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, "general")
                    .setSmallIcon(R.drawable.ic_launcher_gbookmark)
                    .setContentTitle("GBookmarkSync")
                    .setContentText(body)
                    .setTicker(ticker)
                    .setOngoing(foreground)
                    .setAutoCancel(!foreground)
                    .setContentIntent(pendingIntent)
                    .build();

        } else {
            return new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher_gbookmark)
                    .setContentTitle("GBookmarkSync")
                    .setContentText(body)
                    .setTicker(ticker)
                    .setOngoing(foreground)
                    .setAutoCancel(!foreground)
                    .setContentIntent(pendingIntent)
                    .build();
        }
    }
}
