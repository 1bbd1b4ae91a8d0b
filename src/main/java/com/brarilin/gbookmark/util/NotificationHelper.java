/*
 * Cancels this app's notifications through the system NotificationManager, either all at once or a
 * single one by its id.
 */
package com.brarilin.gbookmark.util;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationHelper {

    /**
     * Cancels every notification this app shows.
     */
    public static void cancelGlobal(Context context) {
        getManager(context).cancelAll();
    }

    /**
     * Removes only the notification that was posted with this id and no tag.
     */
    public static void cancelGlobal(Context context, int id) {
        getManager(context).cancel(id);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
