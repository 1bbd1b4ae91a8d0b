/*
 * Base for bound services that receive Messages. Each instance creates a Handler and a Messenger
 * around it, and onBind hands the Messenger's binder to every client. Each incoming message is
 * forwarded to the subclass's onReceiveMessage on the handler's thread.
 */
package com.brarilin.gbookmark.platform;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.lang.ref.WeakReference;

/**
 * MessengerService is a skeletal class which is used for messenger handling.
 */
public abstract class MessengerService extends Service {

    private final Handler mServiceHandler;

    private final Messenger mMessenger;

    public MessengerService() {
        // A Handler made with no Looper binds to the constructing thread's Looper, which is the
        // main thread for a service.
        mServiceHandler = new InnerHandler(this);
        mMessenger = new Messenger(mServiceHandler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Receives a message
     *
     * @param msg message
     */
    protected abstract void onReceiveMessage(final Message msg);

    private static class InnerHandler extends Handler {

        /**
         * Held weakly so the handler does not keep the service reachable; once the service is
         * collected, incoming messages are dropped.
         */
        private final WeakReference<MessengerService> service;

        public InnerHandler(final MessengerService service) {
            this.service = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            final MessengerService singleton = service.get();
            if (singleton != null)
                singleton.onReceiveMessage(msg);
        }

    }
}
