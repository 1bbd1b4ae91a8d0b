package com.brarilin.gbookmark.platform;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;

/**
 * MessengerServiceConnection is a class to bind messenger service,
 * and provides the method to handle with messengers.
 */
public class MessengerServiceConnection implements ServiceConnection {

    /**
     * If true, it's already bound to messenger service.
     * Otherwise, not yet.
     */
    private boolean mBound;

    /**
     * self
     */
    private final Messenger self = new Messenger(new InnerHandler(this));

    /**
     * Messenger service
     */
    private Messenger mService = null;

    /**
     * Context
     */
    public final Context context;

    /**
     * The reply handler binds to the looper of the thread that constructs this object, so
     * construct it on the main thread for handleMessage to run there; a thread without a looper
     * throws.
     */
    public MessengerServiceConnection(final Context context) {
        this.context = context;
    }

    /**
     * Handle with messages from messenger
     * This method is called on main thread
     *
     * @param msg Message instance
     */
    public void handleMessage(final Message msg) { }

    public void onServiceConnected() { }

    public void onServiceDisconnected() { }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        mService = new Messenger(service);

        onServiceConnected();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        onServiceDisconnected();

        // The binding stays registered and the system reconnects it when the service runs again,
        // so mBound stays set and unbind() still releases it.
        mService = null;
    }

    /**
     * Only valid after onServiceConnected; replyTo lets the service answer through handleMessage.
     */
    public synchronized void sendMessageForReply(final Message msg) throws RemoteException {
        msg.replyTo = self;
        mService.send(msg);
    }

    public boolean bindService(final Intent intent) {
        // Repeated calls while bound do nothing; mBound holds whether bindService succeeded.
        if (!mBound)
            mBound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);

        return mBound;
    }

    public void unbind() {
        // unbindService on a connection that is not bound throws IllegalArgumentException, so it
        // is called only when mBound is set.
        if (mBound) {

            context.unbindService(this);
            mBound = false;
        }
    }

    private static class InnerHandler extends Handler {

        private final WeakReference<MessengerServiceConnection> serviceConnection;

        InnerHandler(final MessengerServiceConnection serviceConnection) {
            this.serviceConnection = new WeakReference<>(serviceConnection);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            final MessengerServiceConnection instance = serviceConnection.get();
            if (instance != null)
                instance.handleMessage(msg);
        }
    }
}
