/*
 * Runs the sync job end to end against StandinHost's server and checks what follows: database
 * rows, label folders, local broadcasts, toasts, notifications and the scheduled job.
 * signedInAccount creates an account with two bookmarks, registers one receiver for four sync
 * actions, and signs in. Tests then run a job through StandinHost.runJob and assert on
 * bookmarkRows and the broadcast log. changeSettings drives the settings screen's own change
 * listeners, so the job state follows from the same calls a user edit makes.
 */
package com.brarilin.gbookmark.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.StandinHost;
import com.brarilin.gbookmark.activity.BookmarkBrowserActivity;
import com.brarilin.gbookmark.activity.GBookmarkPreferenceActivity;
import com.brarilin.gbookmark.activity.WebLoginActivity;
import com.brarilin.gbookmark.config.AuthConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncJobServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Tests start an immediate sync through job id 2. The settings tests look for a pending job
     * with id 1.
     */
    private final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    /**
     * Action names with the common prefix stripped and any error_code appended, such as
     * SYNC_ERROR6.
     */
    private final List<String> broadcasts = new ArrayList<>();

    private String signedInAccount() throws Exception {
        String account = StandinHost.newAccount();
        // Timestamps are given in seconds. The rows below hold them multiplied by 1,000,000, so
        // 1_600_000_000 is stored as 1600000000000000.
        StandinHost.server().addBookmark(account, "https://example.com/a", "Alpha", "dev/java,news", "first note", 1_600_000_000L);
        StandinHost.server().addBookmark(account, "https://example.com/b", "Beta", "", "", 1_600_000_100L);
        // One receiver instance serves all four actions, so broadcasts keeps their arrival order
        // across actions.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().replace("com.brarilin.gbookmark.action.", "")
                        + (intent.hasExtra("error_code") ? intent.getIntExtra("error_code", 0) : ""));
            }
        };
        for (String action : new String[] {"SYNC_START", "UPDATE", "SYNC_ERROR", "SYNC_COMPLETE"})
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.brarilin.gbookmark.action." + action));
        StandinHost.signIn(account);
        return account;
    }

    private List<String> bookmarkRows() {
        return StandinHost.query("select name, url, label, note, mtime from bookmark_table order by url");
    }

    /** Changes the two settings as their widgets do, then leaves the settings screen. */
    private void changeSettings(String interval, boolean onlyWifi) {
        ActivityController<GBookmarkPreferenceActivity> settings = Robolectric.buildActivity(GBookmarkPreferenceActivity.class).setup();
        ListPreference intervalPreference = (ListPreference) settings.get().findPreference("sync_interval");
        // The value is saved only when the listener returns true, the same rule a preference
        // widget follows.
        if (intervalPreference.getOnPreferenceChangeListener().onPreferenceChange(intervalPreference, interval)) intervalPreference.setValue(interval);
        CheckBoxPreference wifiPreference = (CheckBoxPreference) settings.get().findPreference("sync_only_wifi");
        if (wifiPreference.getOnPreferenceChangeListener().onPreferenceChange(wifiPreference, onlyWifi)) wifiPreference.setChecked(onlyWifi);
        // Pausing, stopping and destroying the screen runs the rest of its lifecycle after the
        // changes.
        settings.pause().stop().destroy();
    }

    @Test
    public void syncBringsServerBookmarksIntoMainScreen() throws Exception {
        // Label splitting on "/" is turned on before the main screen starts, so "dev/java" yields
        // nested folders.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("label_seperate_enable", true).putString("label_seperate_pattern", "/").commit();
        // The main screen already exists while the sync runs, so the titles checked below come
        // from a screen that was open during the sync.
        BookmarkBrowserActivity main = Robolectric.buildActivity(BookmarkBrowserActivity.class).setup().get();
        signedInAccount();
        // Clearing the stored signature lets the later assertNotNull show that this sync stored a
        // new one.
        AuthConfigManager.load(context).setSignature(null);

        // runJob also returns true in the failing tests, so outcomes are checked through rows,
        // broadcasts and messages.
        assertTrue(StandinHost.runJob(2));

        assertEquals(Arrays.asList("Alpha|https://example.com/a|dev/java,news|first note|1600000000000000",
                "Beta|https://example.com/b||null|1600000100000000"), bookmarkRows());
        // The row with an empty url counts the one unlabeled bookmark, Beta. dev and dev/java each
        // count only Alpha.
        assertEquals(Arrays.asList("|1", "dev|1", "dev/java|1", "news|1"),
                StandinHost.query("select url, ref_count from label_folder order by url"));
        assertNotNull(AuthConfigManager.load(context).getSignature());
        assertEquals(Arrays.asList("SYNC_START", "UPDATE", "SYNC_COMPLETE"), broadcasts);
        assertEquals(context.getString(R.string.status_sync_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(App.getInstance(context).getPrefs().getLastSyncTime() > 0);
        ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.bookmark_list)).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        // dev/java gets no row of its own in this list, while its parent dev does.
        assertEquals(Arrays.asList("All Bookmarks", "unlabeled", "news", "dev"), titles);
    }

    @Test
    public void expiredSessionEndsInLoginFailedNotification() throws Exception {
        signedInAccount();
        // The job then reports error code 6, posts notification 0 with text login_failed that
        // opens WebLoginActivity, and stores no bookmarks.
        StandinHost.server().expireSessions();

        assertTrue(StandinHost.runJob(2));

        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(context.getString(R.string.error_login_failed), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(WebLoginActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // SYNC_COMPLETE also follows an error, in both failing tests.
        assertEquals(Arrays.asList("SYNC_START", "SYNC_ERROR6", "SYNC_COMPLETE"), broadcasts);
        assertEquals(Arrays.asList(), bookmarkRows());
    }

    @Test
    public void unreachableServerEndsInNetworkFailure() throws Exception {
        signedInAccount();
        // With the server stopped, error code 7 is sent and a connect-failed toast appears, and
        // unlike the session case no notification is posted.
        StandinHost.stopServer();

        assertTrue(StandinHost.runJob(2));

        assertEquals(Arrays.asList("SYNC_START", "SYNC_ERROR7", "SYNC_COMPLETE"), broadcasts);
        assertEquals(context.getString(R.string.error_connect_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0));
    }

    @Test
    public void scheduledSyncFollowsSettings() throws Exception {
        // The last completion time is set to now before scheduling, and the latency asserted below
        // stays within ten seconds of the one-hour interval.
        App.getInstance(context).getPrefs().setSyncCompleted(System.currentTimeMillis());
        // Interval values are millisecond strings: "3600000" is one hour, while "0" later leaves
        // no pending job. Wi-Fi-only maps to NETWORK_TYPE_UNMETERED.
        changeSettings("3600000", true);
        JobInfo job = scheduler.getPendingJob(1);
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        assertTrue(job.getMinLatencyMillis() > 3_590_000 && job.getMinLatencyMillis() <= 3_600_000);

        signedInAccount();
        // The job refuses to run within a minute of being scheduled; the system runs it an hour on.
        Thread.sleep(Math.max(0, job.getExtras().getLong("scheduleTime") + 61_000 - System.currentTimeMillis()));
        assertTrue(StandinHost.runJob(1));
        assertEquals(2, bookmarkRows().size());
        // After it runs, a job with id 1 is pending again.
        assertNotNull(scheduler.getPendingJob(1));

        changeSettings("0", false);
        assertNull(scheduler.getPendingJob(1));
    }
}
