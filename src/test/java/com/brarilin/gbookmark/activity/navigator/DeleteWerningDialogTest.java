/*
 * Tests deleting a bookmark end to end from the browser list. Two bookmarks are put on the
 * StandinHost server and brought down by job 2, then shown under All Bookmarks. The first row is
 * deleted through the long-press item menu and the warning dialog. The test then waits for the
 * list to reload and checks the server, the local database and the final toast. rows() reads
 * titles from the views the adapter builds, so it sees what the user would.
 */
package com.brarilin.gbookmark.activity.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.StandinHost;
import com.brarilin.gbookmark.activity.BookmarkBrowserActivity;
import com.brarilin.gbookmark.activity.navigator.listview.ListItemMenu;
import com.brarilin.gbookmark.store.BookmarkDao;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeleteWerningDialogTest {

    /**
     * Each row view is built with no recycled view and its title TextView is read. getCount is
     * read again on each pass, so the result follows list reloads.
     */
    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    @Test
    public void itemMenuDeleteWarnsThenDeletesOnServerAndLocallyAndReloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String account = StandinHost.newAccount();
        StandinHost.server().addBookmark(account, "https://keep.example/", "Keep", "", "", 1_500_000_000L);
        StandinHost.server().addBookmark(account, "https://gone.example/", "Gone", "", "", 1_600_000_000L);
        StandinHost.signIn(account);
        // The bookmarks must already be in the local database before the browser opens, which the
        // job run here provides.
        StandinHost.runJob(2);
        BookmarkBrowserActivity activity = Robolectric.buildActivity(BookmarkBrowserActivity.class).setup().get();
        // Draining the main looper lets the loads posted during setup finish before the list is
        // read.
        ShadowLooper.idleMainLooper();
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.bookmark_list)).getListView();
        // The "All Bookmarks" row is found by its title, not by a fixed position.
        list.performItemClick(null, rows(list).indexOf("All Bookmarks"), 0);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Gone", "Keep"), rows(list));

        // Position 0 is the "Gone" row checked above; long-pressing it opens the item menu as an
        // alert dialog whose view is a ListView.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowLooper.idleMainLooper();
        ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The delete entry's position comes from the adapter's own lookup of the enum constant,
        // not a fixed index.
        menu.performItemClick(null, ((ArrayAdapter) menu.getAdapter()).getPosition(ListItemMenu.MenuItem.delete), 0);
        ShadowLooper.idleMainLooper();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.warning_delete_item), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete and reload happen asynchronously, so the test polls until the list has
        // dropped to one row.
        StandinHost.waitFor(() -> rows(list).size() == 1);

        assertEquals(List.of("Keep"), rows(list));
        assertEquals("https://keep.example/", StandinHost.server().bookmarks(account).get(0).url());
        assertEquals(1, StandinHost.server().bookmarks(account).size());
        // A null lookup shows that the deleted URL is gone from the local database too, not only
        // from the server.
        assertNull(App.getInstance(app).getDB().transaction(
                helper -> BookmarkDao.updateProgress_findBookmarkByURL(helper, "https://gone.example/")));
        assertEquals(app.getString(R.string.status_delete_success), ShadowToast.getTextOfLatestToast());
    }
}
