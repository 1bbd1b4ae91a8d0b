/*
 * Headless fragment that runs one export to the chosen location and removes itself when done. Its
 * arguments hold the name and location, and onActivityCreated derives the target files and calls
 * onTaskReady. Guarded by the saved started flag, onTaskReady either asks the document picker for
 * a Uri or submits a download to a single-thread executor. Downloads post onDownloaded or
 * onFailure back through AndroidUtils.runOnActivity, onActivityResult handles the picker and share
 * results, and both onFailure and onFinish end in removeSelf.
 */
package com.brarilin.gbookmark.activity.backup.exports;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.platform.AsyncToast;
import com.brarilin.gbookmark.platform.SimpleProgressDialog;
import com.brarilin.gbookmark.util.AndroidUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExportWorkerFragment extends Fragment implements ExportService.UIComponent {
    ExportService exportService = new ExportService();

    /**
     * Saved in onSaveInstanceState so that a recreated fragment does not start the export a second
     * time.
     */
    boolean started = false;

    File externalDir;
    File filesDir;
    File privateFile;
    File cacheFile;

    ExecutorService workerThread;
    SimpleProgressDialog progressDialog;

    String backupName;
    ExportLocation exportLocation;

    // Methods for FragmentManager
    public static ExportWorkerFragment newInstance(String name, ExportLocation location) {
        Bundle params = new Bundle();
        params.putString("backupName", name);
        // The enum goes into the Bundle by name and is read back with valueOf, so renaming a
        // constant breaks restoring saved arguments.
        params.putString("location", location.name());

        ExportWorkerFragment fragment = new ExportWorkerFragment();
        fragment.setArguments(params);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle params = getArguments();
        backupName = params.getString("backupName");
        exportLocation = ExportLocation.valueOf(params.getString("location"));

        // getExternalFilesDir returns null when external storage is unavailable; downloadToPrivate
        // checks for that before writing.
        externalDir = getContext().getExternalFilesDir("exports");
        filesDir = new File(getContext().getFilesDir(), "exports");

        privateFile = new File(externalDir, backupName + ".html");
        // Both files use backupName, so one name yields exports/<name>.html under both external
        // and internal files storage; Share writes to the internal one.
        cacheFile = new File(filesDir, backupName + ".html");

        if (savedInstanceState != null) {
            started = savedInstanceState.getBoolean("started");
        }

        // Runs on every recreation too; the started flag makes it do nothing once the export has
        // been launched.
        onTaskReady();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("started", started);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request codes match those passed in onTaskReady (1, document creation) and
            // onDownloaded (2, share).
            case 1:
                onCreateDocumentResult(data, resultCode == Activity.RESULT_OK);
                break;
            case 2:
                // The share result ends the job whatever its resultCode.
                onFinish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single thread runs downloads one at a time; onDestroy shuts it down, after which
        // submit rejects further tasks.
        workerThread = Executors.newSingleThreadExecutor();
        progressDialog = new SimpleProgressDialog(
                getString(R.string.export_progress_caption),
                getString(R.string.export_progress_description),
                "EXPORT_PROGRESS");
    }

    void onCreateDocumentResult(Intent intent, boolean result) {
        // A cancelled picker or a result without a Uri is reported with a null exception, so
        // onFailure only logs and shows no toast.
        if (!(result && intent != null && intent.getData() != null)) {
            onFailure("Failed to CreateDocument", null);
            return;
        }

        final Uri uri = intent.getData();
        workerThread.submit(() -> downloadToDocumentProvider(uri));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        workerThread.shutdown();
    }

    void onDownloaded() {
        AsyncToast.make(getContext(), "Backup is created")
                .show(Toast.LENGTH_LONG);

        progressDialog.dismiss(getFragmentManager());

        // Only Share goes on to another activity, and only while resumed; otherwise, and for the
        // other locations, the job finishes here.
        switch (exportLocation) {
            case Share:
                if (isResumed()) {
                    exportService.shareBackupFile(
                            ExportWorkerFragment.this,
                            2,
                            cacheFile);
                    return;
                }
                break;
        }

        onFinish();
    }

    void onFailure(String message, Exception e) {
        progressDialog.dismiss(getFragmentManager());
        removeSelf();

        ErrorReporter.warn(message);
        // Categorized failures get a specific toast and are reported with false; any other
        // non-null exception gets the generic toast and is reported with true.
        if (e instanceof ExportFailedException) {
            switch (((ExportFailedException) e).getCategory()) {
                case failedToDownload:
                case failedToWriteFile:
                    AsyncToast.make(getContext(), "Failed to backup")
                            .show(Toast.LENGTH_LONG);
                    break;

                case unAuthorized:
                    AsyncToast.make(getContext(), R.string.error_login_failed)
                            .show(Toast.LENGTH_LONG);
                    break;
            }
            ErrorReporter.handleException(this, false, e);
        } else if (e != null) {
            AsyncToast.make(getContext(), "Failed to backup")
                    .show(Toast.LENGTH_LONG);
            ErrorReporter.handleException(this, true, e);
        }
    }

    void onFinish() {
        removeSelf();
    }


    void onTaskReady() {
        if (!started) {
            started = true;

            switch (exportLocation) {
                case DocumentProvider:
                    exportService.requestDocumentProviderToCreateDocument(this, 1, backupName);
                    break;

                case PrivateExternalStorage:
                    workerThread.submit(() -> downloadToPrivate());
                    break;

                case Share:
                    workerThread.submit(() -> downloadToCache());
                    break;
            }
        }
    }

    private void downloadToCache() {
        // Runs on the executor thread; completion is handed to AndroidUtils.runOnActivity rather
        // than called directly.
        this.progressDialog.show(getFragmentManager());

        try {
            exportService.downloadToFile(getContext(), cacheFile);

            AndroidUtils.runOnActivity(getActivity(), this::onDownloaded);
        } catch (ExportFailedException e) {
            // The empty message is what onFailure logs; the category on e selects the toast.
            AndroidUtils.runOnActivity(getActivity(), () -> onFailure("", e));
        }
    }

    private void downloadToDocumentProvider(final Uri uri) {
        progressDialog.show(getFragmentManager());

        try {
            exportService.downloadToContentUri(getContext(), uri);

            AndroidUtils.runOnActivity(getActivity(), this::onDownloaded);
        } catch (ExportFailedException e) {
            AndroidUtils.runOnActivity(getActivity(), () -> onFailure("", e));
        }
    }

    private void downloadToPrivate() {
        // With no external directory nothing can be written, so the job finishes without a
        // progress dialog or a download.
        if (externalDir == null) {
            AsyncToast.make(getContext(), "SD card is not inserted")
                    .showAsLong();

            AndroidUtils.runOnActivity(getActivity(), this::onFinish);
            return;
        }

        progressDialog.show(getFragmentManager());

        try {
            exportService.downloadToFile(getContext(), privateFile);

            AndroidUtils.runOnActivity(getActivity(), this::onDownloaded);
        } catch (ExportFailedException e) {
            AndroidUtils.runOnActivity(getActivity(), () -> onFailure("", e));
        }
    }

    void removeSelf() {
        FragmentManager manager = getFragmentManager();
        // onFailure and onFinish both call this. The checks skip a second removal and a detached
        // fragment that has no manager. The worker may end after the activity saved its state.
        if (!isRemoving() && manager != null) {
            manager.beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
        }
    }
}
