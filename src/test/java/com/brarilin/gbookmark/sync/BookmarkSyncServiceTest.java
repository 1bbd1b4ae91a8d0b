/*
 * Checks that starting the bookmark sync service with op 1 runs a full sync as a foreground
 * service. The test creates an account with one labeled bookmark on the server and signs it in. It
 * then builds and starts the service through Robolectric and reads its foreground notification. It
 * waits until the service stops itself, then checks the local bookmark table and that foreground
 * mode was dropped.
 */
package com.brarilin.gbookmark.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;

import com.brarilin.gbookmark.StandinHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncServiceTest {

    /** Below API 21 JobManager starts this service with op 1; it runs the same sync in the foreground. */
    @Test
    public void serviceSyncsInForeground() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String account = StandinHost.newAccount();
        StandinHost.server().addBookmark(account, "https://example.com/c", "Gamma", "tools", "", 1_600_000_000L);
        StandinHost.signIn(account);

        BookmarkSyncService service = Robolectric.buildService(BookmarkSyncService.class,
                BookmarkSyncService.createIntent(context, 1)).create().startCommand(0, 1).get();
        Notification progress = shadowOf(service).getLastForegroundNotification();
        assertEquals("downloading bookmark ...", progress.extras.getString(Notification.EXTRA_TEXT));
        // An ongoing notification cannot be swiped away while the sync is still running.
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The sync finishes asynchronously, so the test polls for stopSelf before it queries the
        // database.
        StandinHost.waitFor(() -> shadowOf(service).isStoppedBySelf());

        // Each row comes back as name|label, so the single bookmark with label "tools" reads as
        // "Gamma|tools".
        assertEquals(Arrays.asList("Gamma|tools"), StandinHost.query("select name, label from bookmark_table"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
