/*
 * Dialog that asks for a backup name and a destination, then hands the job to a worker fragment.
 * onCreateDialog builds an AlertDialog, inflates the form into it and fills it through
 * initializeView. The name defaults to a timestamp from ExportService, and the spinner lists the
 * locations available on this device. Pressing the positive button reads both fields and adds an
 * ExportWorkerFragment carrying them, so the export runs in a fragment separate from this dialog.
 */
package com.brarilin.gbookmark.activity.backup.exports;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.brarilin.gbookmark.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ExportFormDialog extends DialogFragment implements ExportService.UIComponent {
    View dialogLayout;
    EditText nameEdit;
    Spinner locationSelector;

    ExportService exportService = new ExportService();
    List<AdapterItem<ExportLocation>> locationItems;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The button listeners read fields assigned further down; they only run on a press, after
        // onCreateDialog has set nameEdit and locationSelector.
        final AlertDialog alertDialog = AlertDialogCompat.newAlertDialogBuilder(getContext(), getTheme())
                .setTitle(R.string.export_caption)
                .setPositiveButton(R.string.button_export, (dialog, which) -> {
                    onSubmitBackup();
                })
                .setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                    onCancelBackup();
                })
                .create();

        // Inflated through the dialog's own inflater with a null parent, which the SuppressLint
        // annotation covers; the view must be set before the dialog is shown.
        dialogLayout = alertDialog.getLayoutInflater().inflate(R.layout.export_confirmation, null);
        alertDialog.setView(dialogLayout);

        nameEdit = dialogLayout.findViewById(R.id.nameEdit);
        locationSelector = dialogLayout.findViewById(R.id.locationSelector);
        initializeView();

        return alertDialog;
    }

    private void initializeView() {
        String exportName = exportService.createExportNameFromDate(new Date());

        // Kept as a field so onSubmitBackup can map the spinner's selected position back to an
        // ExportLocation; it is wrapped read-only because positions must stay aligned with the
        // adapter.
        locationItems = Collections.unmodifiableList(
                new LocationItemList(getContext()));

        ArrayAdapter<AdapterItem<ExportLocation>> adapter = new ArrayAdapter<>(
                getContext(), android.R.layout.simple_spinner_item, locationItems);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        nameEdit.setText(exportName);
        locationSelector.setAdapter(adapter);
    }

    private void onSubmitBackup() {
        // The spinner position indexes the same list the adapter was built from, so position 0 is
        // DocumentProvider on KitKat and later, and PrivateExternalStorage before that.
        ExportLocation exportLocation = locationItems.get(locationSelector.getSelectedItemPosition()).value;
        ExportWorkerFragment worker = ExportWorkerFragment.newInstance(nameEdit.getText().toString(), exportLocation);

        // Added with no container or tag, so the worker is a headless fragment.
        getFragmentManager().beginTransaction()
                .add(worker, null)
                .commit();
    }

    private void onCancelBackup() {
    }


    private static class AlertDialogCompat {
        static AlertDialog.Builder newAlertDialogBuilder(Context context, int theme) {
            // Builder(Context, int) exists only from Honeycomb; older versions get the theme by
            // wrapping the context instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return new AlertDialog.Builder(context, theme);
            } else {
                return new AlertDialog.Builder(new ContextThemeWrapper(context, theme));
            }
        }
    }

    static class AdapterItem<T> {
        final T value;
        final CharSequence label;

        AdapterItem(T value, CharSequence label) {
            this.value = value;
            this.label = label;
        }

        /**
         * ArrayAdapter shows each item's toString, so the spinner displays the label.
         */
        @Override
        public String toString() {
            return label.toString();
        }
    }

    static class LocationItemList extends ArrayList<AdapterItem<ExportLocation>> {
        LocationItemList(Context context) {
            // The document picker needs KitKat; on older versions the list holds two entries
            // instead of three, which shifts every spinner position down by one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                add(context, ExportLocation.DocumentProvider, R.string.export_location_document);
            }
            add(context, ExportLocation.PrivateExternalStorage, R.string.export_location_external);
            add(context, ExportLocation.Share, R.string.export_location_share);
        }

        private void add(Context context, ExportLocation location, int labelResId) {
            add(new AdapterItem<>(location, context.getString(labelResId)));
        }
    }
}
