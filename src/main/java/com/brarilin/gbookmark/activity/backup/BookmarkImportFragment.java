package com.brarilin.gbookmark.activity.backup;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.account.model.ErrorMessage;
import com.brarilin.gbookmark.activity.account.model.GBookmarkError;
import com.brarilin.gbookmark.activity.backup.model.BookmarkImportService;
import com.brarilin.gbookmark.activity.backup.model.LocalBookmarkFile;
import com.brarilin.gbookmark.activity.backup.model.UploadSelectionDB;
import com.brarilin.gbookmark.activity.widget.ModelHostFragment;
import com.brarilin.gbookmark.activity.widget.SimpleEditDialog;
import com.brarilin.gbookmark.platform.FragmentUtils;
import com.brarilin.gbookmark.util.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The import screen. It is added without a container, so it puts its own view into the activity.
 * The service notifies from its worker thread; what the view needs is copied there and shown on
 * the UI thread.
 */
public class BookmarkImportFragment extends ModelHostFragment<BookmarkImportService> {

    public static final String TAG = "BookmarkImportFragment";

    TextView fileNameView;
    TextView statusView;
    ListView labelListView;
    Button uploadButton;

    ArrayAdapter<UploadSelectionDB.LabelSelectionRecord> labelAdapter;

    /**
     * Copy of the service's label selection, in its order, so checked positions match it.
     */
    List<UploadSelectionDB.LabelSelectionRecord> labels = new ArrayList<>();
    int selectionCount = 0;

    boolean uploadRequested = false;

    /**
     * The upload's result. The service empties its error holder right after notifying, so it is
     * read during the notification.
     */
    GBookmarkError result = null;

    /**
     * The file to import, carried in the activity's intent extras.
     */
    public static class Args {
        public final File file;

        public Args(File file) {
            this.file = file;
        }

        static Args fromBundle(Bundle bundle) {
            return new Args(new File(bundle.getString("bookmarkFile")));
        }

        public Bundle toBundle() {
            final Bundle bundle = new Bundle();
            bundle.putString("bookmarkFile", file.getAbsolutePath());
            return bundle;
        }
    }

    /**
     * Once the import has finished, leaving the screen drops the session and closes it.
     */
    public static void notifyUserLeaveHint(FragmentActivity activity) {
        final BookmarkImportFragment fragment = new FragmentUtils.Finder(activity).findByTag(TAG);
        if (fragment != null && fragment.getModel().isFinished()) {
            fragment.getModel().destroySession();
            activity.finish();
        }
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.bookmark_import;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across recreation: the service's running work and callbacks belong to this instance.
        setRetainInstance(true);

        setObservableModel(new BookmarkImportService(getActivity().getApplicationContext()));

        if (savedInstanceState != null && savedInstanceState.getBundle("session") != null) {
            getModel().restoreSession(savedInstanceState.getBundle("session"));
        } else {
            getModel().createSession(Args.fromBundle(getActivity().getIntent().getExtras()).file);
            getModel().getUnlabeledNameFromServer(this::onReceiveUnlabeledName);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("session", getModel().getState().toBundle());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setContentView(view);

        fileNameView = view.findViewById(R.id.file_name);
        statusView = view.findViewById(R.id.status);
        labelListView = view.findViewById(android.R.id.list);
        uploadButton = view.findViewById(R.id.upload);

        labelAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice);
        labelListView.setAdapter(labelAdapter);
        labelListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The record is shared with the service, so a later refresh keeps what the user checked.
        labelListView.setOnItemClickListener((parent, itemView, position, id) ->
                labelAdapter.getItem(position).isKeeped = labelListView.isItemChecked(position));

        uploadButton.setOnClickListener(v -> onUpload());

        showModel();
    }

    /**
     * Runs on the thread that notified.
     */
    @Override
    protected void onUpdateModel(BookmarkImportService model, Object arg) {
        final List<UploadSelectionDB.LabelSelectionRecord> labels = new ArrayList<>(model.getLabelSelection());
        final int selectionCount = model.hasSession() ? model.getSelectionCount() : 0;
        if (model.isFinished() && result == null) {
            result = model.error().get();
        }

        AndroidUtils.runOnActivity(getActivity(), () -> {
            this.labels = labels;
            this.selectionCount = selectionCount;
            showModel();
        });
    }

    /**
     * Runs on the service's thread after the server answered, before it empties its error holder.
     */
    void onReceiveUnlabeledName() {
        final GBookmarkError error = getModel().error().get();
        AndroidUtils.runOnActivity(getActivity(), () -> askUnlabeledName(error));
    }

    /**
     * Asks the name under which the file holds the bookmarks without a label. The server's name
     * was already applied; cancelling keeps it.
     */
    void askUnlabeledName(GBookmarkError error) {
        if (!isAdded()) {
            return;
        }
        if (error != GBookmarkError.no_error) {
            Toast.makeText(getContext(), ErrorMessage.createFromError(getContext(), error).errorMessage, Toast.LENGTH_LONG).show();
        }
        final SimpleEditDialog dialog = new SimpleEditDialog(getContext(), true, getString(R.string.button_ok)) {
            @Override
            public void onApply(String input) {
                getModel().setUnLabeled(input, false);
            }
        };
        dialog.setTitle(R.string.import_unlabeled_caption);
        dialog.setMessage(getString(R.string.import_unlabeled_description));
        dialog.show();
    }

    void onUpload() {
        uploadRequested = true;

        final BookmarkImportService model = getModel();
        model.applyLabelSelections(labelListView.getCheckedItemPositions());
        // The server's current bookmarks are backed up before the upload.
        model.export(System.currentTimeMillis());
        model.upload();

        showModel();
    }

    void showModel() {
        if (getView() == null) {
            return;
        }
        final BookmarkImportService model = getModel();

        fileNameView.setText(new LocalBookmarkFile(model.getBookmarkFile()).getDisplayName());

        labelAdapter.clear();
        labelAdapter.addAll(labels);
        for (int i = 0; i < labels.size(); ++i) {
            labelListView.setItemChecked(i, labels.get(i).isKeeped);
        }

        final boolean busy = model.isLabelCheckBusy() || model.getState().isExportBusy() || model.isUploadBusy();
        uploadButton.setEnabled(model.hasSession() && !busy && !uploadRequested);

        if (result == GBookmarkError.no_error) {
            statusView.setText(R.string.import_finished);
        } else if (result != null) {
            statusView.setText(ErrorMessage.createFromError(getContext(), result).errorMessage);
        } else if (model.isUploadBusy()) {
            statusView.setText(R.string.import_status_upload);
        } else if (model.getState().isExportBusy()) {
            statusView.setText(R.string.import_status_export);
        } else if (model.isLabelCheckBusy()) {
            statusView.setText(R.string.import_status_unlabeled);
        } else if (!model.hasSession()) {
            statusView.setText(R.string.import_status_reading);
        } else {
            statusView.setText(getString(R.string.import_status_ready, selectionCount));
        }
    }
}
