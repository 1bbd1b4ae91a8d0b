package com.brarilin.gbookmark.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

public class AndroidUtils {

    /**
     * Runs the task on the activity's UI thread. Nothing runs when the activity is null or is
     * finishing by the time the task would run.
     */
    public static void runOnActivity(final Activity activity, final Runnable task) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) {
                task.run();
            }
        });
    }

    /**
     * Whether the service of this app with that class name is running.
     */
    public static boolean serviceAvailable(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (context.getPackageName().equals(info.service.getPackageName())
                    && className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
