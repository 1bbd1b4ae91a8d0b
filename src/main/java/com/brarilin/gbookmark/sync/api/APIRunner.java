/*
 * Runs one bookmark API request (sync, update or delete) and reports its outcome through an
 * APIProgressModel. execute wraps onExecute: an AuthException, IOException or other exception sets
 * the model's auth, network or unknown state, and a normal return sets success. onPostExecute is
 * then called in every case. In Impl each request runs on a new thread that first takes a
 * one-permit semaphore. The post step moves to the main looper, shows a toast, writes the database
 * change on success, notifies observers and only then releases the permit, so requests run one at
 * a time.
 */
package com.brarilin.gbookmark.sync.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.network.AuthException;
import com.brarilin.gbookmark.store.Bookmark;
import com.brarilin.gbookmark.sync.JobManager;
import com.brarilin.gbookmark.sync.RemoteUpdateTask;

import java.io.IOException;
import java.util.Observer;
import java.util.concurrent.Semaphore;

public abstract class APIRunner {
    /**
     * Impl creates its own model, so its observers see only that runner's requests.
     */
    final APIProgressModel model;

    APIRunner(APIProgressModel _model) {
        model = _model;
    }

    public void addProgressChangedObserver(Observer o) {
        model.addObserver(o);
    }

    public void deleteProgressChangedObserver(Observer o) {
        model.deleteObserver(o);
    }

    public void execute(final Request request) {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    model.onStart();
                    model.notifyObservers();
                    onExecute(request);
                    model.onSuccess();

                } catch (AuthException ex) {
                    model.onAuthError(ex);

                } catch (IOException ex) {
                    model.onNetworkError(ex);

                } catch (Exception ex) {
                    model.onUnknownError(ex);
                    ErrorReporter.handleException(this, true, ex);
                }

                if (model.getException() != null) {
                    model.getException().printStackTrace();
                }
                onPostExecute();
            }
        });
    }

    /**
     * Execution Worker Thread
     */
    protected abstract void onExecute(Request request) throws IOException;

    /**
     * Main Thread
     */
    void onPostExecute() {
        model.setAutoLogin(false);
        model.notifyObservers();
    }

    void runOnBackground(Runnable task) {
        // The base version runs the task on the calling thread, and Impl overrides this.
        task.run();
    }

    public void setTarget(Bookmark target) {
        model.setTarget(target);
    }

    public enum Request {
        sync,
        update,
        delete,
    }

    public static class Impl extends APIRunner {
        final Context mContext;

        RemoteUpdateTask mTask = null;
        int mSuccessMessage = 0;
        // Held from the start of a request until its result is handled on the main looper.
        final Semaphore mRunning = new Semaphore(1);

        public Impl(Context context) {
            super(new APIProgressModel());
            mContext = context;
        }

        /**
         * Maps a failed state to a string resource, with all three login states sharing one
         * message. ready, running and success give 0, which means no toast.
         */
        private static int errorMessageRes(APIProgressModel.State state) {
            switch (state) {
                case retry_autologin:
                case retry_userlogin:
                case error_auth:
                    return R.string.error_login_failed;
                case error_network:
                    return R.string.error_connect_failed;
                case error_unknown:
                    return R.string.error_unknown;
                default:
                    return 0;
            }
        }

        /**
         * On success, the message is the one set by the last update or delete request.
         */
        int getMessageId() {
            if (model.getState() == APIProgressModel.State.success) {
                return mSuccessMessage;
            } else {
                System.out.println(model.getState());
                return errorMessageRes(model.getState());
            }
        }

        @Override
        public void onExecute(Request request) throws IOException {
            switch (request) {
                case sync:
                    // Only starts the sync service and does not wait for it. false makes the
                    // pre-21 intent carry 0. A task left by an earlier update or delete is not
                    // sent again.
                    JobManager.getInstance().startBookmarkSyncService(mContext, false);
                    mTask = null;
                    break;
                case update: {
                    mTask = new RemoteUpdateTask.BookmarkUpdateTask();
                    mSuccessMessage = R.string.status_update_success;
                    break;
                }
                case delete: {
                    mTask = new RemoteUpdateTask.BookmarkDeleteTask();
                    mSuccessMessage = R.string.status_delete_success;
                    break;
                }
            }

            // An update or delete needs a target stored earlier through setTarget.
            if (mTask != null)
                mTask.request(mContext, model.getTarget());
        }

        @Override
        public void onPostExecute() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A sync request leaves mTask null, so it shows no toast and writes nothing,
                    // but observers are still notified.
                    if (mTask != null) {
                        showMessage();

                        // onSuccess is true only if the remote call returned, so after an error
                        // the toast shows the error and the database is unchanged.
                        if (mTask.onSuccess) {
                            try {
                                // The local change runs inside a database transaction. If it
                                // throws, the error is reported and the steps below still run.
                                App.getInstance(mContext).getDB().transaction( helper -> {
                                    mTask.updateDatabase(mContext, helper);
                                    return null;
                                });

                            } catch (Exception ex) {
                                ErrorReporter.handleException(this, true, ex);
                            }
                        }
                    }

                    // Observers are notified on the main thread, after the toast and the database
                    // write. Only then may the next request start.
                    Impl.super.onPostExecute();
                    mRunning.release();
                }
            });
        }

        @Override
        public void runOnBackground(Runnable task) {
            // Each execute starts its own thread. Calls share mTask, mSuccessMessage and the
            // model, so each thread waits until the request before it has been handled.
            new Thread(() -> {
                // Interrupts do not end this wait, so the thread blocks until the previous
                // request's post step releases the permit.
                mRunning.acquireUninterruptibly();
                task.run();
            }).start();
        }

        void showMessage() {
            if (getMessageId() != 0) {
                Toast.makeText(mContext, getMessageId(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
