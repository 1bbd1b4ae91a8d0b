/*
 * Drives importing bookmarks from a local HTML file into the remote account. It parses the file
 * into a selection database, lets the user choose labels, optionally backs up the current
 * bookmarks, and uploads. All work runs on one static single-thread executor, so tasks from every
 * instance run one at a time in submission order. Each step writes State, calls setChanged and
 * notifies observers, usually from the executor thread. State can be written to a Bundle and
 * restored from it, so a session survives recreation.
 */
package com.brarilin.gbookmark.activity.backup.model;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;

import com.brarilin.gbookmark.activity.account.model.GBookmarkError;
import com.brarilin.gbookmark.network.RemoteConnection;
import com.brarilin.gbookmark.store.Bookmark;
import com.brarilin.gbookmark.util.Holder;
import com.brarilin.gbookmark.util.Range;
import com.brarilin.gbookmark.util.TimerCondition;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BookmarkImportService extends Observable {

    /**
     * Shared by all instances. Because it has one thread, a task submitted from inside another
     * task runs only after the current one returns.
     */
    private static final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    private final Context mContext;

    private final State mState = new State();

    private final UploadSelectionDB.LabelSelection mLabelSelection = new UploadSelectionDB.LabelSelection();
    private final UploadSelectionDB mUploadSelectionDB;

    private Future<Boolean> mSessionLoading;
    /**
     * Filled by reloadExistingSession and upload, and null until one of them has run.
     * getSelectionCount depends on it being set.
     */
    List<Bookmark> mUploadList;

    private enum Progress {none, load_unlabeled, export_current, upload_selection}

    private enum Command {on_receive_unlabeled, confirm_unlabeled_import}

    public static class State {
        public File bookmarkFile = null;

        public String unlabeled = null;
        public boolean unLabelCheck = true; /** 未ラベル付きのブックマークはインポートする */

        public Progress progress = Progress.none;
        public boolean hasSession = false;
        public boolean isFinished = false;

        public final Holder<GBookmarkError> error = Holder.ofSynchronized(GBookmarkError.no_error);

        public boolean isExportBusy() {
            return progress == Progress.export_current;
        }

        public boolean isLabelCheckBusy() {
            return progress == Progress.load_unlabeled;
        }

        public boolean isUploadBusy() {
            return progress == Progress.upload_selection;
        }

        /**
         * The bundle must hold "bookmarkFile", because its string goes straight into the File
         * constructor. A missing unlabeledCheck reads as false.
         */
        public void loadFromBundle(Bundle record) {
            this.bookmarkFile = new File(record.getString("bookmarkFile"));
            this.unlabeled = record.getString("unlabeledName");
            this.unLabelCheck = record.getBoolean("unlabeledCheck");
        }

        /**
         * Requires bookmarkFile to be set. The keys written here are the ones loadFromBundle
         * reads.
         */
        public Bundle toBundle() {
            final Bundle bundle = new Bundle();
            bundle.putString("bookmarkFile", bookmarkFile.getAbsolutePath());
            bundle.putString("unlabeledName", unlabeled);
            bundle.putBoolean("unlabeledCheck", unLabelCheck);
            return bundle;
        }

    }

    private static UploadSelectionDB mSUploadSelectionDB = null;
    /**
     * Lazily creates one process-wide database named "upload_session". The method is synchronized
     * so two first callers cannot each create one.
     */
    private static synchronized UploadSelectionDB getUploadSession(Context context) {
        if (mSUploadSelectionDB == null) {
            mSUploadSelectionDB = new UploadSelectionDB(context, "upload_session");
        }
        return mSUploadSelectionDB;
    }


    public BookmarkImportService(Context context) {
        this(context, getUploadSession(context));
    }

    public BookmarkImportService(Context context, UploadSelectionDB dataSource) {
        mContext = context;
        mUploadSelectionDB = dataSource;
    }

    /**
     * Queued on the executor, so it runs after any parse or label update submitted earlier and
     * sees their results. hasSession turns true only when this reload finishes.
     */
    private void reloadExistingSession() {
        mSessionLoading = mExecutorService.submit(() -> {
            mUploadList = mUploadSelectionDB.queryUploadSelections();
            mLabelSelection.clear();
            mLabelSelection.addAll(mUploadSelectionDB.queryLabelSelections());
            mState.hasSession = true;
            setChanged();
            notifyObservers();
            return true;
        });
    }

    private void setUploadBusy(boolean busy) {
        mState.progress = busy ? Progress.upload_selection : Progress.none;
        setChanged();
    }

    /**
     * The label selection is written to the database on the caller's thread, before the reload is
     * queued.
     */
    public void applyLabelSelections() {
        mUploadSelectionDB.updateLabelSelection(mLabelSelection);
        reloadExistingSession();
    }

    public void applyLabelSelections(SparseBooleanArray selection){
        mLabelSelection.applySelection(selection);
        applyLabelSelections();
    }

    /**
     * bookmarkFile is recorded and observers are notified at once, before parsing finishes. If
     * reading the file fails, the task returns false and queues no reload, so hasSession is not
     * set.
     */
    public void createSession(final File bookmarkFile) {
        mState.bookmarkFile = bookmarkFile;
        mSessionLoading = mExecutorService.submit(() -> {
            try {
                final List<NetScapeBookmark.Record> records = NetScapeBookmark.parse(new LocalBookmarkFile(bookmarkFile).readForString());
                // The previous session database is removed before the new records go in, so only
                // one session's rows exist.
                mUploadSelectionDB.deleteFile();
                mUploadSelectionDB.insert(records);
                // Called from inside an executor task, so the reload is queued behind the current
                // task and reads the rows just inserted.
                reloadExistingSession();

                return true;
            } catch (IOException e) {
                return false;
            }
        });
        setChanged();
        notifyObservers();
    }

    public void destroySession() {
        mExecutorService.submit(() -> {
            mUploadSelectionDB.deleteFile();
        });
    }

    public Holder<GBookmarkError> error() {
        return mState.error;
    }

    /**
     * The export itself runs on its own thread, so this task does not wait for it. export_current
     * is cleared after the limiter's wait, not when the download ends.
     */
    public void export(final long timestamp) {
        mExecutorService.submit(() -> {
            mState.progress = Progress.export_current;
            setChanged();
            notifyObservers();

            final TimerCondition limiter = new TimerCondition(3000L);
            // The name combines the "autobackup" label and the timestamp. For example, timestamp
            // 1000 gives bookmarks-autobackup-1000.html in the export directory.
            final LocalBookmarkFile bookmarkFile = ExportedListSession.createAsDefault(mContext).newFile("autobackup", timestamp);
            new BookmarkExportService(bookmarkFile.file)
                    .exportOnBackground(mContext);

            limiter.waitQuietlyFor();

            mState.progress = Progress.none;
            setChanged();
            notifyObservers();
        });
    }

    public File getBookmarkFile() {
        return mState.bookmarkFile;
    }

    public UploadSelectionDB.LabelSelection getLabelSelection() {
        return mLabelSelection;
    }

    public int getSelectionCount() {
        return mUploadList.size();
    }

    public State getState() {
        return mState;
    }

    /**
     * サーバからラベルなしのブックマークをインポートするリストのラベル名を取得し、
     * 返ってきたらlambdaの処理に移る
     */
    public void getUnlabeledNameFromServer(Runnable onReceive) {
        // First marks progress and notifies observers, then fetches the name from the server and
        // stores any error. It then queues a follow-up task that clears progress, sends
        // on_receive_unlabeled to observers, runs onReceive and finally consumes the error.
        mExecutorService.submit(() -> {
            mState.progress = Progress.load_unlabeled;
            this.setChanged();
            notifyObservers();

            TimerCondition timer = new TimerCondition(3000L);
            mState.error.set(new RemoteConnectionTask(mContext, true) {
                @Override
                protected void onExecute(RemoteConnection connection) throws IOException {
                    final String receiveName = connection.queryUnlabeledName();
                    // Stores the server's name with isKeeped set to false.
                    setUnLabeled(receiveName, false);
                }
            }.execute());

            mExecutorService.submit(() -> {
                timer.waitQuietlyFor();
                mState.progress = Progress.none;
                setChanged();
                notifyObservers(Command.on_receive_unlabeled);
                onReceive.run();
                mState.error.consume();
            });

            return null;
        });
    }

    public boolean hasSession() {
        return mState.hasSession;
    }

    public boolean isFinished() {
        return mState.isFinished;
    }

    public boolean isLabelCheckBusy() {
        return mState.isLabelCheckBusy();
    }

    public boolean isUploadBusy() {
        return mState.isUploadBusy();
    }

    /**
     * If the selection database is gone, it is rebuilt from the saved bookmark file first. A saved
     * unlabeled name is then applied again; otherwise only a reload is queued.
     */
    public void restoreSession(Bundle bundle) {
        mState.loadFromBundle(bundle);
        if (!mUploadSelectionDB.exists()) {
            createSession(mState.bookmarkFile);
        }
        if (mState.unlabeled != null) {
            setUnLabeled(mState.unlabeled, mState.unLabelCheck);
        } else {
            reloadExistingSession();
        }
    }

    /**
     * A null or empty name falls back to "Unlabeled". The lookup runs on the executor, after any
     * reload queued just before it. If no label matches, nothing is changed or notified.
     */
    public void setUnLabeled(String unLabeled, boolean unLabeledCheck) {

        if (!hasSession()) {
            reloadExistingSession();
        }

        final String targetLabel = (unLabeled == null || unLabeled.length() <= 0) ? "Unlabeled" : unLabeled;
        mExecutorService.submit(() -> {
            UploadSelectionDB.LabelSelectionRecord unlabeledRecord = mLabelSelection.findByName(targetLabel);

            if (unlabeledRecord != null) {
                unlabeledRecord.isKeeped = unLabeledCheck;
                mUploadSelectionDB.updateLabelSelection(Collections.singletonList(unlabeledRecord));
                mState.unlabeled = unlabeledRecord.labelName;
                mState.unLabelCheck = unLabeledCheck;

                setChanged();
                notifyObservers();
            }

            return null;
        });
    }

    /**
     * Reads the selection fresh from the database, then uploads it in the ranges produced by
     * Range.split(1000). It sleeps one second before each range.
     */
    public void upload() {
        mExecutorService.submit(() -> {
            mUploadList = mUploadSelectionDB.queryUploadSelections();

            setUploadBusy(true);
            notifyObservers();

            final TimerCondition limiter = new TimerCondition(3000L);
            mState.error.set(new RemoteConnectionTask(mContext, true) {

                @Override
                protected void onExecute(RemoteConnection connection) throws IOException, InterruptedException {
                    for (Range range : new Range(0, mUploadList.size()).split(1000)) {

                        Thread.sleep(1000L);
                        connection.uploadSelection(mUploadList.subList(range.start, range.end));
                        System.out.println("upload " + range.toString());
                    }
                }

            }.execute());

            limiter.waitQuietlyFor();

            // isFinished is set even when the upload returned an error. The error is consumed only
            // after observers are notified, so they can read it first.
            mState.isFinished = true;
            setUploadBusy(false);
            notifyObservers();
            mState.error.consume();
            // Deletes the shared database from getUploadSession once the upload ends, so a later
            // restoreSession rebuilds the session from the bookmark file.
            getUploadSession(mContext).deleteFile();

        });
    }

}
