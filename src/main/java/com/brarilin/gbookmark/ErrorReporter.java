package com.brarilin.gbookmark;

import android.util.Log;

/**
 * Log output of the app through android.util.Log.
 */
public class ErrorReporter {
    private static final String TAG = "GBookmark";

    /**
     * @param source the object logging, or its Class; the tag is its class name
     */
    public static void debug_log(Object source, String msg) {
        Log.d(tagOf(source), msg);
    }

    public static void info_log(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    /**
     * Logs the exception with its stack trace: as an error when critical, else as a warning.
     */
    public static void handleException(Object source, boolean critical, Throwable e) {
        if (critical) {
            Log.e(tagOf(source), "critical error", e);
        } else {
            Log.w(tagOf(source), "error", e);
        }
    }

    private static String tagOf(Object source) {
        Class<?> c = (source instanceof Class) ? (Class<?>) source : source.getClass();
        String name = c.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
