/*
 * Checks the export flow opened from the settings screen. A form chooses a name and one of three
 * places, and an ExportWorkerFragment downloads the signed-in account's bookmarks as Netscape
 * HTML. It writes them to a picked document, to the exports folder in external app storage, or to
 * files/exports for sharing. submitForm fills in and confirms the form, and waitForWorkerEnd polls
 * until no worker fragment remains, so each export ends before the next starts. Further tests
 * cover a refused download, saving state mid-export, and how export and backup files are named.
 */
package com.brarilin.gbookmark.activity.backup.exports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.StandinHost;
import com.brarilin.gbookmark.activity.ExportListActivity;
import com.brarilin.gbookmark.activity.GBookmarkPreferenceActivity;
import com.brarilin.gbookmark.activity.backup.model.LocalBookmarkFile;
import com.brarilin.gbookmark.config.AuthConfigManager;
import com.brarilin.gbookmark.platform.FileIntent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The account is cached for the process: leave none behind for later tests. */
    @After
    public void signOut() {
        AuthConfigManager.load(app).clear();
    }

    /** Settings "export" opens the backup screen. */
    private static ExportListActivity openFromSettings() {
        GBookmarkPreferenceActivity settings = Robolectric.buildActivity(GBookmarkPreferenceActivity.class).setup().get();
        // The intent comes from the export preference itself, so the settings wiring is exercised
        // as well.
        Intent export = settings.findPreference("export").getIntent();
        return Robolectric.buildActivity(ExportListActivity.class, export).setup().get();
    }

    /** Export -> the form with this name and place -> Export; returns when the worker has started. */
    private static void submitForm(ExportListActivity activity, String name, int place) {
        ListView operations = activity.findViewById(android.R.id.list);
        // Row 0 of the operations list opens the export form; the looper is idled so the dialog
        // exists before it is read.
        operations.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.nameEdit)).setText(name);
        ((Spinner) form.findViewById(R.id.locationSelector)).setSelection(place);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void waitForWorkerEnd(ExportListActivity activity) {
        // Completion is taken to be the moment no ExportWorkerFragment is attached.
        StandinHost.waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(fragment -> fragment instanceof ExportWorkerFragment));
    }

    @Test
    public void exportWritesServerFileToEachPlace() throws Exception {
        String account = StandinHost.newAccount();
        // One bookmark with the label cartoons, the note cats and an ampersand in its title, so
        // label folders, notes and escaping all show in the output.
        StandinHost.server().addBookmark(account, "https://example.com/a", "Tom & Jerry", "cartoons", "cats", 1700000000);
        StandinHost.signIn(account);
        ExportListActivity activity = openFromSettings();

        // Document provider: written to the Uri the picker returns.
        submitForm(activity, "picked", 0);
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("picked", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documents/picked.html");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        waitForWorkerEnd(activity);
        String html = written.toString("UTF-8");
        // The label folder takes the bookmark's ADD_DATE, 1700000000, the same seconds value that
        // was given to addBookmark.
        assertTrue(html, html.contains("<DT><H3 ADD_DATE=\"1700000000\">cartoons</H3>"));
        assertTrue(html, html.contains("<DT><A HREF=\"https://example.com/a\" ADD_DATE=\"1700000000\">Tom &amp; Jerry</A>\n<DD>cats"));
        assertEquals("Backup is created", ShadowToast.getTextOfLatestToast());

        // The app's external storage: <name>.html in its exports folder.
        submitForm(activity, "mine", 1);
        waitForWorkerEnd(activity);
        File exported = new File(app.getExternalFilesDir("exports"), "mine.html");
        // The file in external storage must match the picked document exactly, since both are
        // built from the same server data.
        assertEquals(html, new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));

        // Share: files/exports through the FileProvider in an ACTION_SEND.
        submitForm(activity, "shared", 2);
        // The share intent is started from the worker, so the test polls until it appears.
        StandinHost.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent send = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file sits under internal files/exports, not in the external exports folder,
        // and is exposed through the app's FileProvider authority.
        assertEquals("content://com.brarilin.gbookmark.fileprovider/exports/shared.html", stream.toString());
        // FileIntent hands the same file to a share or view app as that content URI, readable.
        FileIntent file = new FileIntent(new File(app.getFilesDir(), "exports/shared.html"), "text/html");
        Intent shareIntent = file.toShareAction(app), view = file.toViewAction(app);
        assertEquals(stream, shareIntent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(stream, view.getData());
        // AND-ing both flags with FLAG_GRANT_READ_URI_PERMISSION is non-zero only if both intents
        // carry the read grant.
        assertTrue((shareIntent.getFlags() & view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(html, new String(Files.readAllBytes(new File(app.getFilesDir(), "exports/shared.html").toPath()), StandardCharsets.UTF_8));
        // Returning a result for the share lets the worker finish.
        shadowOf(activity).receiveResult(send, Activity.RESULT_OK, null);
        waitForWorkerEnd(activity);
    }

    @Test
    public void refusedDownloadShowsLoginFailed() throws Exception {
        String account = StandinHost.newAccount();
        StandinHost.signIn(account);
        // Expiring sessions after sign-in makes the export's download be refused.
        StandinHost.server().expireSessions();
        ExportListActivity activity = openFromSettings();

        submitForm(activity, "refused", 1);
        waitForWorkerEnd(activity);
        // The extra idle runs anything posted as the worker ended, before the toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.error_login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingDuringExportLetsTheWorkerFinish() throws Exception {
        StandinHost.signIn(StandinHost.newAccount());
        ExportListActivity activity = openFromSettings();
        submitForm(activity, "left", 1);
        // State is saved only once the progress dialog tagged EXPORT_PROGRESS is showing, so the
        // save happens mid-export; the worker must still end and write left.html.
        StandinHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("EXPORT_PROGRESS") != null);
        new Instrumentation().callActivityOnSaveInstanceState(activity, new Bundle());
        waitForWorkerEnd(activity);
        assertTrue(new File(app.getExternalFilesDir("exports"), "left.html").exists());
    }

    @Test
    public void exportNamesCarryDateAndLabel() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set leaves the milliseconds from getInstance unchanged. The name ignores them,
        // since it is formatted only down to seconds, as yyyyMMdd-HHmmss after bookmarks-.
        calendar.set(2024, Calendar.JANUARY, 2, 13, 5, 9);
        assertEquals("bookmarks-20240102-130509", new ExportService().createExportNameFromDate(calendar.getTime()));
        File root = new File("exports");
        // With a label, the name is bookmarks-, the label, a dash and the millisecond value; with
        // a null label, the label and its dash are left out.
        assertEquals(new File(root, "bookmarks-autobackup-1700000000000.html"),
                LocalBookmarkFile.newFile(root, "autobackup", 1700000000000L).file);
        assertEquals("bookmarks-1700000000000.html", LocalBookmarkFile.newFile(root, null, 1700000000000L).getFileName());
    }
}
