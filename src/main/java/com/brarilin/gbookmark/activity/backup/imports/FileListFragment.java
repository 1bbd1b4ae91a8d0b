/*
 * Shows the files in the app's export directory and lets the user import one, delete one, or pick
 * an HTML document from elsewhere. onViewCreated creates the adapter and listeners before onStart
 * fills the list. A tap opens the import screen for that file. A long press opens FileMenu, which
 * opens DeleteConfirmationDialog. That dialog calls deleteFile on this fragment, reaching it
 * through the target fragment and the "file" argument path. Picked documents come back in
 * onActivityResult, are copied into the cache by ImportService, and are then opened like a listed
 * file.
 */
package com.brarilin.gbookmark.activity.backup.imports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.BookmarkImportActivity;
import com.brarilin.gbookmark.platform.AsyncToast;
import com.brarilin.gbookmark.store.ExternalStorage;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class FileListFragment extends Fragment implements ImportService.UIComponent {

    Button documentSelectButton;
    ListView fileListView;

    FileListAdapter filesAdapter;
    ExternalStorage externalStorage;

    ImportService importService = new ImportService();

    /**
     * Before Honeycomb the two-argument Builder constructor does not exist, so the theme is
     * applied by wrapping the context instead.
     */
    private static AlertDialog.Builder newAlertDialogBuilder(Context context, int theme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new AlertDialog.Builder(context, theme);
        } else {
            return new AlertDialog.Builder(new ContextThemeWrapper(context, theme));
        }
    }

    /**
     * The result of delete is not checked. The list is reloaded from disk either way, so it shows
     * what actually remains.
     */
    void deleteFile(File file) {
        ErrorReporter.debug_log(this, "deleteFile: " + file);

        file.delete();
        loadFileList();
    }

    /**
     * ExternalStorage is rebuilt on every call, so the export directory is looked up fresh. When
     * it is null, only a warning is logged and the list keeps its previous rows.
     */
    void loadFileList() {
        externalStorage = new ExternalStorage(getActivity());

        if (externalStorage.exportDir == null) {
            ErrorReporter.warn("external dir is not found");
        } else {
            File[] files = externalStorage.exportDir.listFiles(); {
                // listFiles returns null when the directory is missing or unreadable. An empty
                // array makes the adapter show an empty list in that case.
                if (files == null) files = new File[0];
            }
            filesAdapter.replaceAll(Arrays.asList(files));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is reduced to a confirmed flag, so a cancelled pick does nothing. Request
        // codes this fragment did not issue go to the superclass.
        switch(requestCode) {
            case ImportService.REQUEST_CODE_SELECT_DOCUMENT: {
                onDocumentOpened(data, resultCode == Activity.RESULT_OK);
                break;
            }
            case ImportService.REQUEST_CODE_GET_CONTENT: {
                onContentGotten(data, resultCode == Activity.RESULT_OK);
                break;
            }
            default: super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An IOException from the copy is printed and shown in a toast; no import screen is opened.
     */
    void onContentGotten(Intent contentIntent, boolean isConfirmed) {
        if (isConfirmed && contentIntent != null && contentIntent.getData() != null) {
            try {
                onStartUpload(importService.copyContentUri(getContext(), contentIntent.getData()));
            } catch (IOException e) {
                e.printStackTrace();
                AsyncToast.make(getContext(), "Failed to read the file").showAsLong();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.imports_file_select, container, false);
    }

    /**
     * Follows the same steps as onContentGotten, for the result of the open-document request used
     * from KitKat on.
     */
    void onDocumentOpened(Intent documentOpenIntent, boolean isConfirmed) {
        if (isConfirmed && documentOpenIntent != null && documentOpenIntent.getData() != null) {
            try {
                onStartUpload(importService.copyContentUri(getContext(), documentOpenIntent.getData()));
            } catch (IOException e) {
                e.printStackTrace();
                AsyncToast.make(getContext(), "Failed to read the file").showAsLong();
            }
        }
    }

    /**
     * The menu gets the file's absolute path and this fragment as its target. The delete dialog it
     * opens later needs both to call deleteFile.
     */
    void onFileMenu(File file) {
        new FileMenu().setArguments(file, FileListFragment.this).show(getFragmentManager(), null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start picks up files exported or deleted while the fragment was not
        // visible.
        loadFileList();
    }

    void onStartUpload(File selected) {
        startActivity(BookmarkImportActivity.createIntent(getActivity(), selected));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Created here, before onStart runs, so loadFileList has an adapter to fill.
        filesAdapter = new FileListAdapter(getContext());
        fileListView = view.findViewById(android.R.id.list);
        documentSelectButton = view.findViewById(R.id.documentSelectButton);

        fileListView.setAdapter(filesAdapter);
        // getItem reads the adapter's current list, so a tapped row maps to the file shown there
        // after the latest reload.
        fileListView.setOnItemClickListener((parent, itemView, position, id) -> onStartUpload(filesAdapter.getItem(position)));
        fileListView.setOnItemLongClickListener((parent, itemView, position, id) -> {
            onFileMenu(filesAdapter.getItem(position));
            // Returning true consumes the long press, so the item click does not also fire.
            return true;
        });

        documentSelectButton.setOnClickListener(v -> FileListFragment.this.selectDocument());
    }

    void selectDocument() {
        // ACTION_OPEN_DOCUMENT exists only from KitKat; older versions fall back to
        // ACTION_GET_CONTENT. Each uses its own request code so onActivityResult routes the result
        // to the matching handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            importService.requestOpenDocument(this, ImportService.REQUEST_CODE_SELECT_DOCUMENT);
        } else {
            importService.requestGetContent(this, ImportService.REQUEST_CODE_GET_CONTENT);
        }
    }

    public static class DeleteConfirmationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return newAlertDialogBuilder(getContext(), getTheme())
                    .setTitle(R.string.command_delete)
                    .setMessage(R.string.export_delete_file_description)
                    .setPositiveButton(R.string.button_continue, (dialog, which) -> onSubmit())
                    .setNegativeButton(R.string.button_cancel, null)
                    .create();
        }

        /**
         * Reads the path that FileMenu stored and deletes the file through the target fragment. If
         * either the path or the target is missing, nothing happens.
         */
        void onSubmit() {
            final String file = getArguments().getString("file");
            final FileListFragment target = (FileListFragment) getTargetFragment();

            if (file != null && target != null) {
                target.deleteFile(new File(file));
            }
        }

    }

    public static class FileMenu extends DialogFragment {

        ArrayAdapter<CharSequence> adapter;

        /**
         * Passes the same arguments and target on to the confirmation dialog, so the chain keeps
         * both the path and the fragment to call back.
         */
        void onClick() {
            DialogFragment dialog = new DeleteConfirmationDialog();
            dialog.setArguments(getArguments());
            dialog.setTargetFragment(getTargetFragment(), getTargetRequestCode());
            dialog.show(getFragmentManager(), null);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The menu has a single delete item, so the click handler does not check which item
            // was chosen.
            adapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_1,
                    new CharSequence[]{getString(R.string.menu_item_delete)});

            return newAlertDialogBuilder(getContext(), getTheme())
                    .setAdapter(adapter, (dialog, which) -> onClick()).create();
        }

        /**
         * Only the path string goes into the arguments. The target request code 0 is not read by
         * either dialog.
         */
        FileMenu setArguments(File target, Fragment restoreFragment) {
            Bundle args = new Bundle();
            args.putString("file", target.getAbsolutePath());
            setArguments(args);
            setTargetFragment(restoreFragment, 0);
            return this;
        }

    }

}
