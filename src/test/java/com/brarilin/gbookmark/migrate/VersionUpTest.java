/*
 * Starts BookmarkBrowserActivity on prepared state to check two startup paths. For an install last
 * run at version 30 with an old database, VersionUpService is started, a "versionUp" progress
 * dialog stays up until the service stops, and version history is then shown exactly once. For a
 * damaged database, a dialog offers a rebuild that sets need_rebuild and schedules job 2. start()
 * builds the activity and drains the main looper; count() runs a query whose first column is one
 * number.
 */
package com.brarilin.gbookmark.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.activity.BookmarkBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VersionUpTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    private FragmentManager start() {
        BookmarkBrowserActivity activity = Robolectric.buildActivity(BookmarkBrowserActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager();
    }

    private long count(String sql) {
        return app.getDB().transaction(db -> {
            try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
                c.moveToFirst();
                return c.getLong(0);
            }
        });
    }

    @Test
    public void upgradeFromOldInstallMigratesThenShowsHistoryOnce() throws Exception {
        Migration31Test.createOldDatabase(app);
        // last_app_version 30 forces the migration path, and max_sync_num is set so its reset to 0
        // can be checked afterwards.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("last_app_version", 30).putString("max_sync_num", "500").commit();
        // The system hands the started service's binder to the progress dialog's bindService.
        ServiceController<VersionUpService> service = Robolectric.buildService(VersionUpService.class);
        ComponentName name = new ComponentName(app, VersionUpService.class);
        // Registering the binder means the dialog's bindService receives the service's onBind
        // result, even though the service is not created until later.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(null));

        FragmentManager fm = start();
        assertEquals(name, shadowOf(app).getNextStartedService().getComponent());
        DialogFragment progress = (DialogFragment) fm.findFragmentByTag("versionUp");
        assertTrue(progress.getDialog().isShowing());

        // Creating the service starts the migration; the loop polls every 25 ms, up to 400 times
        // (10 seconds), until the service stops itself.
        service.create();
        for (int i = 0; i < 400 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(25);
        // The stopped service is gone: the system tells its bound client.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(name);
        ShadowLooper.idleMainLooper();

        // After the disconnect, the progress dialog fragment has been removed.
        assertNull(fm.findFragmentByTag("versionUp"));
        assertEquals(90, app.getPrefs().getLastVersion());
        // The migration resets the sync limit from the 500 set above to 0.
        assertEquals(0, app.getPrefs().getSyncMax());
        assertEquals(3, count("select count(*) from bookmark_table"));
        assertEquals(Migration31Test.millis("2010-02-03 10:00:05"), count("select max(mtime) from bookmark_table"));
        // Both labels of the migrated "News" bookmark now exist as rows in label_folder.
        assertEquals(2, count("select count(*) from label_folder where name in ('news', 'daily')"));

        // The first start after migrating shows the version history; the second does not.
        assertNotNull(start().findFragmentByTag("VersionHistory"));
        assertNull(start().findFragmentByTag("VersionHistory"));
    }

    @Test
    public void corruptDatabaseOffersRebuildBySync() throws Exception {
        // Reloading first makes sure the database file exists with its tables before its layout is
        // read.
        app.getDB().reloadDatabase();
        long page = count("pragma page_size");
        // SQLite numbers pages from 1, so page n begins at byte (n - 1) × page_size in the file;
        // the seek below uses this.
        long root = count("select rootpage from sqlite_master where name = 'label_table'");
        // The database is closed before its file is overwritten, and it is reopened when the
        // activity starts.
        app.getDB().close();
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(app.getDatabasePath("bookmarks"), "rw")) {
            file.seek((root - 1) * page);
            // Overwriting the first bytes of label_table's root page destroys the b-tree page
            // header that SQLite keeps there, so reading that table fails.
            file.write(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
        }

        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.brarilin.gbookmark.R.string.error_database_broken),
                shadowOf(dialog).getMessage().toString());
        // The positive button accepts the offered rebuild.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("need_rebuild", false));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The rebuild flag is set and job 2 is pending, so the next sync rebuilds the data.
        assertNotNull(scheduler.getPendingJob(2));
    }
}
