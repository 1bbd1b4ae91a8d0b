/*
 * Downloads the account's bookmarks into a given file on a background thread and reports progress
 * to observers through a shared State. exportOnBackground starts a thread that runs exportSync.
 * That method creates the parent directory and marks the state busy, then notifies observers. Next
 * it runs the remote export and stores its error. Finally it marks the state complete and not
 * busy, and notifies again.
 */
package com.brarilin.gbookmark.activity.backup.model;

import android.content.Context;

import com.brarilin.gbookmark.activity.account.model.GBookmarkError;
import com.brarilin.gbookmark.network.RemoteConnection;
import com.brarilin.gbookmark.util.Holder;
import com.brarilin.gbookmark.util.TimerCondition;

import java.io.File;
import java.io.IOException;
import java.util.Observable;

public class BookmarkExportService extends Observable {

    final State mState = new State();

    public BookmarkExportService(File rawTextFile) {
        mState.exportedFile = rawTextFile;
    }

    private void exportSync(Context context) {
        // A call made while this service is already exporting returns without doing anything.
        if (isBusy()) {
            return;
        }

        makeDirectory();
        setBusy(true);
        notifyObservers();

        final TimerCondition timer = new TimerCondition(3000L);
        // The error returned by the remote export goes into the shared holder, where observers
        // read it after the final notification.
        mState.error.set(executeExport(context));
        timer.waitQuietlyFor();

        // Completion is set before busy is cleared, so the notification below reports both changes
        // together.
        mState.isComplete = true;

        setBusy(false);
        notifyObservers();
    }

    /**
     * Creates the target file's missing parent directories so the export can write into them. The
     * mkdirs result is not checked.
     */
    private void makeDirectory() {
        final File parentDir = mState.exportedFile.getParentFile();

        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
    }

    /**
     * setChanged is required because Observable.notifyObservers does nothing unless the changed
     * flag is set.
     */
    private synchronized void setBusy(boolean busy) {
        mState.isBusy = busy;
        setChanged();
    }

    GBookmarkError executeExport(final Context context) {
        return new RemoteConnectionTask(context, true) {
            @Override
            protected void onExecute(RemoteConnection connection) throws IOException {
                connection.exportBookmarks(mState.exportedFile);
            }
        }.execute();
    }

    public void exportOnBackground(final Context context) {
        new Thread(() -> exportSync(context))
                .start();
    }

    public boolean isBusy() {
        return mState.isBusy;
    }

    /**
     * Object.clone is shallow, so a copy shares the same error holder and File with the original.
     */
    public static class State implements Cloneable {
        public File exportedFile = null;
        public boolean isBusy = false;
        public boolean isComplete = false;
        public final Holder<GBookmarkError> error = Holder.ofSynchronized(GBookmarkError.no_error);

        @Override
        public State clone() {
            try {
                return (State) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
