/*
 * Shows a dialog reporting a broken database; OK flags a rebuild in preferences and starts the
 * bookmark sync service with true, while Cancel only closes the dialog.
 */
package com.brarilin.gbookmark.migrate;

import android.app.Activity;
import android.app.AlertDialog;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.sync.JobManager;

public class DataRecoveryManager {
    public static void showRecoveryDialog(final Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(R.string.error_database_broken);
        dialog.setPositiveButton(R.string.button_ok, (dialogInterface, which) -> {
            App.getInstance(activity).getPrefs().setNeedRebuild(true);
            // The flag is committed synchronously before the service is asked to start.
            JobManager.getInstance().startBookmarkSyncService(activity, true);
        });
        dialog.setNegativeButton(R.string.button_cancel, null);
        dialog.show();
    }
}
