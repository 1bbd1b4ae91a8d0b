package com.brarilin.gbookmark.platform;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

import com.brarilin.gbookmark.util.MethodReflection;

/**
 * ForegroundNotification is the wrapper class to control Notification
 *
 * This class acts like Service#startForeground and Service#stopForeground by reflection method invocation,
 * and falls back to Service#setForeground when those methods are not available.
 */
public class ForegroundNotification {

    /**
     * NotificationManager instance to notification
     */
    private final NotificationManager mNotificationManager;


    /**
     * Service#setForeground method
     */
    private final MethodReflection mSetForeground;

    /**
     * Service#startForeground method
     */
    private final MethodReflection mStartForeGround;

    /**
     * Service#stopForeground method
     */
    private final MethodReflection mStopForeground;


    /**
     * Each method is looked up once here; later calls check which ones exist.
     */
    public ForegroundNotification(final NotificationManager notificationManager) {
        mNotificationManager = notificationManager;

        mSetForeground  = MethodReflection.find(Service.class, "setForeground", Boolean.TYPE);
        mStartForeGround = MethodReflection.find(Service.class, "startForeground", Integer.TYPE, Notification.class);
        mStopForeground  = MethodReflection.find( Service.class, "stopForeground", Boolean.TYPE);
    }

    public static ForegroundNotification create(final Context context) {
        return new ForegroundNotification(
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)
        );
    }

    /**
     * Gets NotificationManager
     *
     * @return NotificationManager
     */
    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    /**
     * Notifies notification
     *
     * @param id notification identifier
     * @param notification Notification instance
     */
    public void notify(final int id, final Notification notification) {
        // Posting again with the same id replaces the shown notification rather than adding one.
        mNotificationManager.notify(id, notification);
    }

    /**
     * Run the service in foreground mode
     * This method prevents the service to be killed by system
     *
     * @param service Service to run in foreground
     * @param startId int startId
     * @param notification {@link android.app.Notification} instance
     */
    public void startForeground(final Service service, final int startId, final Notification notification) {
        // startForeground posts the notification itself and needs a non-zero startId. The
        // setForeground fallback shows nothing, so the notification is posted first under startId.
        // With neither method present this does nothing.
        if (mStartForeGround.isPresent()) {
            mStartForeGround.invokeSafety(service, startId, notification);

        } else if (mSetForeground.isPresent()) {

            mNotificationManager.notify(startId, notification);

            mSetForeground.invokeSafety(service, true);
        }
    }

    /**
     * Cancel the service mode to foreground
     *
     * @param service Service to cancel foreground
     */
    public void stopForeground(final Service service, final int startId) {
        // stopForeground(true) also removes the notification. The fallback cancels it by startId,
        // so this must be the id given to startForeground. With neither method present this does
        // nothing.
        if (mStopForeground.isPresent()) {

            mStopForeground.invokeSafety(service, true);

        } else if (mSetForeground.isPresent()) {

            mNotificationManager.cancel(startId);

            mSetForeground.invokeSafety(service, false);
        }
    }

    /**
     * Updates running notification
     *
     * @param service Service to update notification
     * @param startId Foreground identifier
     * @param notification Notification instance
     */
    public void update(final Service service, final int startId, final Notification notification) {
        // exactly same behavior to `startForeground`
        startForeground(service, startId, notification);
    }

}
