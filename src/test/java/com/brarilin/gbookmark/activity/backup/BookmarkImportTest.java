/*
 * Drives the bookmark import path end to end. A Netscape bookmark file is either placed in the
 * app's exports folder or picked through the document picker. It is opened from ExportListActivity
 * in BookmarkImportActivity, narrowed to the chosen labels and uploaded to the server that
 * StandinHost provides. The helpers open the import file list fragment and find list rows by their
 * text.
 */
package com.brarilin.gbookmark.activity.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.StandinHost;
import com.brarilin.gbookmark.activity.BookmarkImportActivity;
import com.brarilin.gbookmark.activity.ExportListActivity;
import com.brarilin.gbookmark.activity.widget.SimpleEditDialog;
import com.brarilin.gbookmark.config.AuthConfigManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarkImportTest {
    /**
     * Folder order is games, news, Unlabeled. The Both URL sits in games and news with the same
     * ADD_DATE, and News carries the note daily and an &amp; entity, so merging, label dropping,
     * notes and entity handling all show in one upload.
     */
    private static final String FILE = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<DL><p>\n"
            + "<DT><H3 ADD_DATE=\"1700000002\">games</H3>\n<DL><p>\n"
            + "<DT><A HREF=\"https://example.com/both\" ADD_DATE=\"1700000001\">Both</A>\n"
            + "<DT><A HREF=\"https://example.com/game\" ADD_DATE=\"1700000002\">Game</A>\n</DL><p>\n"
            + "<DT><H3 ADD_DATE=\"1700000001\">news</H3>\n<DL><p>\n"
            + "<DT><A HREF=\"https://example.com/both\" ADD_DATE=\"1700000001\">Both</A>\n"
            + "<DT><A HREF=\"https://example.com/news\" ADD_DATE=\"1700000000\">News &amp; more</A>\n<DD>daily\n</DL><p>\n"
            + "<DT><H3 ADD_DATE=\"1700000003\">Unlabeled</H3>\n<DL><p>\n"
            + "<DT><A HREF=\"https://example.com/loose\" ADD_DATE=\"1700000003\">Loose</A>\n</DL><p>\n</DL><p>\n";

    private final Context app = RuntimeEnvironment.getApplication();

    /** The account is cached for the process: leave none behind for later tests. */
    @After
    public void signOut() {
        AuthConfigManager.load(app).clear();
    }

    /** ExportListActivity -> Import: the file list. */
    private static ListView openFileList(ExportListActivity activity) {
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        // Idling the main looper lets the click's fragment change finish before that fragment's
        // view is looked up in android.R.id.content.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
    }

    private static List<String> listed(ListView list) {
        List<String> items = new ArrayList<>();
        // Rows are compared by their toString, which for label rows reads as the name and a count,
        // such as games (2).
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i).toString());
        return items;
    }

    private static int position(ListView list, String text) {
        List<String> items = listed(list);
        for (int i = 0; i < items.size(); i++) {
            // Matching by contains lets a caller pass a bare label name. The first matching row
            // wins, and no match fails with the full list in the message.
            if (items.get(i).contains(text)) return i;
        }
        throw new AssertionError(text + " not in " + items);
    }

    @Test
    public void importBacksUpThenUploadsChosenLabels() throws Exception {
        String account = StandinHost.newAccount();
        // The server already holds one bookmark before sign-in; it must survive the upload and be
        // the only entry in the automatic backup.
        StandinHost.server().addBookmark(account, "https://example.com/old", "Old", "", "", 1600000000);
        StandinHost.signIn(account);
        File exports = app.getExternalFilesDir("exports");
        Files.write(new File(exports, "edited.html").toPath(), FILE.getBytes(StandardCharsets.UTF_8));

        ExportListActivity exportList = Robolectric.buildActivity(ExportListActivity.class).setup().get();
        ListView files = openFileList(exportList);
        // Clicking the file starts BookmarkImportActivity; the test builds that activity from the
        // started intent.
        files.performItemClick(null, position(files, "edited.html"), 0);
        ActivityController<BookmarkImportActivity> controller = Robolectric.buildActivity(BookmarkImportActivity.class,
                shadowOf(exportList).getNextStartedActivity()).setup();
        BookmarkImportActivity activity = controller.get();
        assertEquals("edited.html", ((TextView) activity.findViewById(R.id.file_name)).getText().toString());

        // The server's unlabeled name is applied, then the name is asked.
        StandinHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof SimpleEditDialog);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView labels = activity.findViewById(android.R.id.list);
        // Labels are listed in reverse of their order in the file, each with its bookmark count:
        // news counts Both and News, and games counts Both and Game.
        assertEquals("[Unlabeled (1), news (2), games (2)]", listed(labels).toString());
        assertFalse(labels.isItemChecked(position(labels, "Unlabeled")));
        ((EditText) shadowOf(dialog).getView()).setText("Unlabeled");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Clicking games removes it from the kept labels, so Game is uploaded without labels and
        // Both keeps only news.
        labels.performItemClick(null, position(labels, "games"), 0);
        activity.findViewById(R.id.upload).performClick();
        TextView status = activity.findViewById(R.id.status);
        StandinHost.waitFor(() -> status.getText().toString().equals(app.getString(R.string.import_finished)));

        List<String> stored = new ArrayList<>();
        for (StandinServer.Bookmark b : StandinHost.server().bookmarks(account)) {
            stored.add(b.url() + "|" + b.title() + "|" + b.labels() + "|" + b.note() + "|" + b.timestamp());
        }
        // Stored rows come newest first, and each file ADD_DATE is scaled by 1,000,000: 1700000003
        // becomes 1700000003000000. Both appears once although it sits in two folders.
        assertEquals("[https://example.com/loose|Loose|[]||1700000003000000, https://example.com/game|Game|[]||1700000002000000,"
                + " https://example.com/both|Both|[news]||1700000001000000,"
                + " https://example.com/news|News & more|[news]|daily|1700000000000000,"
                + " https://example.com/old|Old|[]||1600000000000000]", stored.toString());
        // The server's bookmarks as they were before the upload.
        File[] backups = exports.listFiles((dir, name) -> name.matches("bookmarks-autobackup-\\d+\\.html"));
        // Exactly one automatic backup exists, named bookmarks-autobackup- followed by digits. It
        // holds the old bookmark but no imported one, so it was written before the upload.
        assertEquals(1, backups.length);
        String backup = new String(Files.readAllBytes(backups[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(backup, backup.contains("https://example.com/old") && !backup.contains("https://example.com/news"));
        // Leaving the finished import closes it.
        controller.userLeaving();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileListDeletesAfterConfirmationAndOpensPickedDocument() throws Exception {
        File exported = new File(app.getExternalFilesDir("exports"), "old.html");
        Files.write(exported.toPath(), FILE.getBytes(StandardCharsets.UTF_8));
        ExportListActivity activity = Robolectric.buildActivity(ExportListActivity.class).setup().get();
        ListView files = openFileList(activity);

        // The long-click listener is called directly with a null view. The first item of the
        // dialog that follows is chosen, then the confirmation's positive button is clicked.
        files.getOnItemLongClickListener().onItemLongClick(files, null, position(files, "old.html"), 0);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(exported.exists());
        // A count of 0 requires old.html to be the only file in the exports folder during this
        // test.
        assertEquals(0, files.getCount());

        // A picked document is copied to the cache and opened in the import screen.
        activity.findViewById(R.id.documentSelectButton).performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        Uri document = Uri.parse("content://documents/picked.html");
        // The shadow content resolver returns FILE's bytes when the picked URI is opened.
        shadowOf(app.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(FILE.getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(document));
        Intent importing = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookmarkImportActivity.class.getName(), importing.getComponent().getClassName());
        // The import screen gets the path of a copy in the cache directory through the
        // bookmarkFile extra, and the copy must match FILE exactly.
        File copy = new File(importing.getStringExtra("bookmarkFile"));
        assertEquals(app.getCacheDir(), copy.getParentFile());
        assertEquals(FILE, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }
}
