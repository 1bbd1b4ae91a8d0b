package com.brarilin.gbookmark.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class AsyncToast {

    private static Handler sHandler;

    /**
     * Context, to produce {@link android.widget.Toast} instance
     */
    public final Context context;

    /**
     * Message to show
     */
    public final String message;

    public AsyncToast(final Context context, final String message) {
        this.context = context;
        this.message = message;
    }

    /**
     * Created lazily, once, on the main looper, so show() works from any thread; synchronized
     * keeps two callers from making two handlers.
     */
    public static synchronized Handler getHandler() {
        if (sHandler == null)
            sHandler = new Handler(Looper.getMainLooper());

        return sHandler;
    }

    /**
     * Creates AsyncToast instance
     *
     * @param context the Context to produce {@link android.widget.Toast}
     * @param messageResId the resource id of message
     * @return AsyncToast instance
     */
    public static AsyncToast make(final Context context, final int messageResId) {
        // The string is resolved now, on the calling thread, not when the toast appears.
        return new AsyncToast(context, context.getString(messageResId));
    }

    /**
     * Creates AsyncToast instance
     *
     * @param context the Context to produce {@link android.widget.Toast}
     * @param message a message
     * @return AsyncToast instance
     */
    public static AsyncToast make(final Context context, final String message) {
        return new AsyncToast(context, message);
    }

    /**
     * Shows a toast with specified duration
     *
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public void show(final int duration) {
        // Returns at once; the toast is built and shown later on the main thread, and the context
        // is held until then.
        getHandler().post(() -> Toast.makeText(context, message, duration).show());
    }

    /**
     * Shows a toast for LENGTH_LONG
     */
    public void showAsLong() {
        show(Toast.LENGTH_LONG);
    }

    /**
     * Shows a toast for LENGTH_SHORT
     */
    public void showAsShort() {
        show(Toast.LENGTH_SHORT);
    }

}
