/*
 * Tests BookmarkEditActivity as it is reached from the bookmark list's item menu and from shared
 * text. Shared text that is not one URL goes through URLDetectActivity for a result, and the
 * result is fed back with receiveResult. The label field gets values from completion and from a
 * picker, and saving writes to the StandinServer and then to the local database. The first test
 * depends on the sign-in and runJob sync steps running first, so the browser and label completion
 * have data. The other tests check the worker pool shutdown, the label separator rule and
 * recreation.
 */
package com.brarilin.gbookmark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.StandinHost;
import com.brarilin.gbookmark.activity.navigator.listview.ListItemMenu;
import com.brarilin.gbookmark.store.Bookmark;
import com.brarilin.gbookmark.store.BookmarkDao;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarkEditActivityTest {

    /**
     * Builds the text/plain SEND intent a share from another app delivers, with the subject and
     * the text.
     */
    private static BookmarkEditActivity share(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
        return Robolectric.buildActivity(BookmarkEditActivity.class, intent).setup().get();
    }

    private static String text(BookmarkEditActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void menuEditLoadsAndCancelsSharedTextIsPickedLabelledAndSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String account = StandinHost.newAccount();
        // The later timestamp makes T newer, and the labels news and tech later feed completion
        // and the label picker.
        StandinHost.server().addBookmark(account, "https://a.example/", "A", "news", "", 1_600_000_000L);
        StandinHost.server().addBookmark(account, "https://t.example/", "T", "tech", "", 1_700_000_000L);
        StandinHost.signIn(account);
        StandinHost.runJob(2);

        BookmarkBrowserActivity browser = Robolectric.buildActivity(BookmarkBrowserActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = ((ListFragment) browser.getSupportFragmentManager().findFragmentById(R.id.bookmark_list)).getListView();
        // Row 0 opens the list of all bookmarks.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // newest first: T, A
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ShadowLooper.idleMainLooper();
        ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Finds the edit entry by its position in the menu adapter, so the menu's order can
        // change; edit starts the editor through an intent.
        menu.performItemClick(null, ((ArrayAdapter) menu.getAdapter()).getPosition(ListItemMenu.MenuItem.edit), 0);
        Intent edit = shadowOf(browser).getNextStartedActivity();
        BookmarkEditActivity existing = Robolectric.buildActivity(BookmarkEditActivity.class, edit).setup().get();
        assertEquals("https://a.example/", text(existing, R.id.edit_url));
        assertEquals("A", text(existing, R.id.edit_title));
        // Loaded labels are shown each followed by ", ".
        assertEquals("news, ", text(existing, R.id.edit_labels));
        existing.findViewById(R.id.cancel).performClick();
        assertTrue(existing.isFinishing());

        // The text holds two URLs, so the editor starts URLDetectActivity for a result instead of
        // filling the URL field.
        BookmarkEditActivity editor = share("Two links", "see https://b.example/one and https://c.example/two");
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        URLDetectActivity detect = Robolectric.buildActivity(URLDetectActivity.class, pick.intent).setup().get();
        TextView links = detect.findViewById(R.id.text);
        URLSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), URLSpan.class);
        assertEquals(2, spans.length);
        // Clicking the second span sets URLDetectActivity's result, and receiveResult hands it to
        // the editor as onActivityResult would.
        spans[1].onClick(links);
        shadowOf(editor).receiveResult(pick.intent, shadowOf(detect).getResultCode(), shadowOf(detect).getResultIntent());
        assertEquals("https://c.example/two", text(editor, R.id.edit_url));
        assertEquals("Two links", text(editor, R.id.edit_title));

        TextView labels = editor.findViewById(R.id.edit_labels);
        // Completion data loads off the main thread, so each retry types "ne" again to rerun the
        // filter until the popup shows.
        StandinHost.waitFor(() -> {
            labels.setText("ne");
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            return popup != null && popup.isShowing();
        });
        ListView completion = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Only "news" starts with "ne".
        assertEquals(1, completion.getCount());
        completion.performItemClick(null, 0, 0);
        assertEquals("news, ", labels.getText().toString());
        editor.findViewById(R.id.label_collect).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("tech", picker.getListView().getAdapter().getItem(1));
        shadowOf(picker).clickOnItem(1);
        // "news, " already ends with a separator, so only "tech , " is appended; the separator
        // case test covers the other inputs.
        assertEquals("news, tech , ", labels.getText().toString());

        TextView url = editor.findViewById(R.id.edit_url);
        // An empty URL is refused with a toast, and the editor stays open.
        url.setText("");
        editor.findViewById(R.id.save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("invalid URL !", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        url.setText("https://c.example/two");
        editor.findViewById(R.id.save).performClick();
        // Saving runs in the background; waitFor idles the looper until the editor finishes.
        StandinHost.waitFor(editor::isFinishing);
        // Three bookmarks now exist on the server, and the new one comes first in the list it
        // returns.
        assertEquals(3, StandinHost.server().bookmarks(account).size());
        StandinServer.Bookmark saved = StandinHost.server().bookmarks(account).get(0);
        assertEquals("https://c.example/two", saved.url());
        assertEquals(List.of("news", "tech"), saved.labels());
        // The local row is looked up by URL inside a database transaction; it carries the server's
        // id and stores labels comma-joined without spaces.
        Bookmark local = App.getInstance(app).getDB().transaction(
                helper -> BookmarkDao.updateProgress_findBookmarkByURL(helper, saved.url()));
        assertEquals(saved.id(), local.id);
        assertEquals("news,tech", local.label);
        assertEquals(app.getString(R.string.status_update_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closedEditorShutsItsWorkerPool() throws Exception {
        ActivityController<BookmarkEditActivity> controller = Robolectric.buildActivity(BookmarkEditActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://x.example/")).setup();
        // The pool is a private field read by reflection, so this lookup breaks if the field name
        // "service" changes.
        Field pool = BookmarkEditActivity.class.getDeclaredField("service");
        pool.setAccessible(true);
        // Drives the full teardown, since the pool is expected to be shut when the activity is
        // destroyed.
        controller.pause().stop().destroy();
        assertTrue(((ExecutorService) pool.get(controller.get())).isShutdown());
    }

    @Test
    public void pickedLabelGetsASeparatorOnlyAfterAnUnseparatedEntry() {
        BookmarkEditActivity editor = share("", "https://x.example/");
        TextView labels = editor.findViewById(R.id.edit_labels);
        // Pairs of text before and after picking "b": "a" gets " , " inserted, giving "a , b , ",
        // text that already ends with a separator is kept as is, and empty text gives "b , ".
        String[][] cases = {{"a", "a , b , "}, {"a , ", "a , b , "}, {"news, ", "news, b , "}, {"", "b , "}};
        for (String[] c : cases) {
            labels.setText(c[0]);
            // Shows the LabelSelector directly with the single label "b", so item 0 is always "b".
            BookmarkEditActivity.LabelSelector.newInstance(List.of("b")).show(editor.getSupportFragmentManager(), null);
            ShadowLooper.idleMainLooper();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertEquals(c[1], labels.getText().toString());
        }
    }

    @Test
    public void onlyTextThatIsNotOneUrlGoesThroughThePickerWhoseCancelKeepsTheText() {
        BookmarkEditActivity url = share("", "https://x.example/");
        // Text that is one URL goes straight to the URL field, with no picker started.
        assertNull(shadowOf(url).getNextStartedActivityForResult());
        assertEquals("https://x.example/", text(url, R.id.edit_url));

        BookmarkEditActivity editor = share("Note", "two words");
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(URLDetectActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Cancelling the picker leaves the raw shared text in the URL field and the subject as
        // title.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("two words", text(editor, R.id.edit_url));
        assertEquals("Note", text(editor, R.id.edit_title));
        assertNull(shadowOf(editor).getNextStartedActivityForResult());

        // a recreated screen keeps what was typed and does not open the picker again
        ActivityController<BookmarkEditActivity> rotated = Robolectric.buildActivity(BookmarkEditActivity.class,
                editor.getIntent()).setup();
        // Takes away the picker the new activity starts, so the assert after recreate only sees
        // starts made by the recreated screen.
        shadowOf(rotated.get()).getNextStartedActivityForResult();
        ((TextView) rotated.get().findViewById(R.id.edit_note)).setText("typed");
        rotated.recreate();
        // After recreation the picker is not opened again, and saved state brings back the typed
        // note.
        assertNull(shadowOf(rotated.get()).getNextStartedActivityForResult());
        assertEquals("typed", text(rotated.get(), R.id.edit_note));
    }
}
