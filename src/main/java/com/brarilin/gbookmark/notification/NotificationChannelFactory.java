/*
 * Registers the app's notification channels with the system on Android 8.0 (O) and later, and does
 * nothing on older releases. One channel, "general", is created at default importance with
 * vibration, lights and sound turned off. Its user-visible name comes from a string resource.
 */
package com.brarilin.gbookmark.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.brarilin.gbookmark.R;

public class NotificationChannelFactory {

    /**
     * Synchronized so that concurrent callers register channels one after another.
     */
    public static synchronized void createChannels(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            createChannels_Oreo(context);
        }
    }

    private static void createChannels_Oreo(final Context context) {
        // Throws RuntimeException instead of returning quietly when the notification service is
        // unavailable.
        final NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) {

            throw new RuntimeException("cannot get SystemService: NotificationManager");
        }

        final NotificationChannel generalChannel = new NotificationChannel("general",
                context.getString(R.string.notify_channel_general),
                NotificationManager.IMPORTANCE_DEFAULT);
        generalChannel.enableVibration(false);
        generalChannel.enableLights(false);
        // A null sound URI and null attributes make the channel silent.
        generalChannel.setSound(null, null);

        mgr.createNotificationChannel(generalChannel);
    }
}
