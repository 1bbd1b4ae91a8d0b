/*
 * Shows a non-cancelable spinner while VersionUpService migrates data, and offers a static entry
 * that starts the service and this dialog when migration is required. The dialog binds to the
 * service without creating it, and dismisses itself when binding fails or the connection is lost.
 * On dismissal, folders are refreshed only if the version check then reports completion. The same
 * entry also shows the version history dialog once after an update.
 */
package com.brarilin.gbookmark.migrate;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.activity.navigator.ActivityCoreFragment;
import com.brarilin.gbookmark.activity.widget.GBookmarkDialogFragment;
import com.brarilin.gbookmark.config.Prefs;

public class VersionUpProgressFragment extends DialogFragment {
    private VersionUpService mService = null;
    private boolean mBound = false;
    /**
     * Losing the connection dismisses the dialog, which runs the completion check in onDismiss().
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((VersionUpService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            dismiss();
        }
    };

    public static void checkUpdate(Context context, FragmentManager fragmentManager, Prefs prefs) {
        if (App.getInstance(context).isMigrateRequired()) {
            context.startService(new Intent(context, VersionUpService.class));
            new VersionUpProgressFragment().show(fragmentManager, "versionUp");
        }
        // The flag is cleared before the history dialog is shown, so it appears once per recorded
        // update, even alongside the progress dialog.
        if (prefs.getAppUpdated()) {
            prefs.setAppUpdated(false);
            GBookmarkDialogFragment.buildSimpleDialog(2).show(fragmentManager, "VersionHistory");
        }
    }

    private void updateFolders() {
        // Expects a fragment tagged "ActivityCoreFragment" in the host activity.
        final ActivityCoreFragment controller = (ActivityCoreFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ActivityCoreFragment");
        controller.updateSeparatedFolder();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle("Update Manager");
        dialog.setMessage("Updating App. Please wait ...");
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // With cancel off, dismiss() from this class is what closes the dialog.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // After a failed migration the recorded code is unchanged, so the check stays required and
        // the folder refresh is skipped.
        if (App.getInstance(getActivity()).getVersionManager().checkVersionCode().isCompleted()) {
            updateFolders();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Flag 0 neither creates the service nor keeps it alive; a false return dismisses the
        // dialog at once.
        mBound = getActivity().bindService(new Intent(getActivity(), VersionUpService.class), mConnection, 0);
        if (!mBound) {
            dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds whenever bindService succeeded, whether or not a connection was delivered or kept.
        if (mBound) {
            getActivity().unbindService(mConnection);
            mBound = false;
            mService = null;
        }
    }
}
