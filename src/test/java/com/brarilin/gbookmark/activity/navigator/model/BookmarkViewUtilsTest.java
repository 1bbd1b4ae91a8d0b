/*
 * Runs BookmarkViewUtils' suggest query over the SyncedBookmarks data and checks which labels and
 * bookmarks each search option lets through. It also checks the label and bookmark counts that the
 * query leaves in the config. Options are changed on the shared config, then saved as preference
 * bits and loaded back before each search, so the test covers the stored form as well.
 */
package com.brarilin.gbookmark.activity.navigator.model;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.store.GBookmarkProvider;
import com.brarilin.gbookmark.store.SyncedBookmarks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkViewUtilsTest {

    private final App app = App.getInstance(RuntimeEnvironment.getApplication());
    /**
     * loadQuery writes currentLabelNum and currentBookmarkNum into this config, and search() reads
     * them back from it.
     */
    private final BookmarkViewConfig config = new BookmarkViewConfig();

    @Test
    public void searchMatchesOnlyWhereTheOptionsAllow() {
        // The fixture must be in the database before the config loads and the searches run.
        SyncedBookmarks.store();
        config.loadConfig(app);
        config.orderBy = "name";
        // labels first, then bookmarks; '_' is matched as itself
        assertEquals("[to_read, Eta] 1/1", search("to_read"));
        // "read" finds the label plus two bookmarks, shown as 1 label and 2 bookmarks.
        assertEquals("[to_read, Eta, Gamma] 1/2", search("read"));

        // With label rows and label matching both off, the to_read row and Eta both disappear, so
        // Eta matched only through its label.
        config.searchOption.searchLabel = false;
        config.searchOption.fromLabel = false;
        saveAndReload();
        assertEquals("[Gamma] 0/1", search("read"));

        // With title and note matching also off, only the URL is searched: Gamma drops out, and
        // Alpha is found by its URL but not by its title.
        config.searchOption.fromNote = false;
        config.searchOption.fromTitle = false;
        saveAndReload();
        assertEquals("[] 0/0", search("read"));
        assertEquals("[] 0/0", search("Alpha"));
        assertEquals("[Alpha] 0/1", search("a.example"));
    }

    /** As the settings screen does: stored as option bits, read back on the next resume. */
    private void saveAndReload() {
        config.searchOption.savePreference(app.getPrefs());
        config.loadConfig(app);
    }

    private String search(String text) {
        return app.getDB().transaction(helper -> {
            // The text is encoded so it stays a single path segment after "suggest/".
            Uri uri = Uri.parse(GBookmarkProvider.CONTENT_URI + "suggest/" + Uri.encode(text));
            List<String> names = new ArrayList<>();
            try (Cursor cursor = BookmarkViewUtils.loadQuery(
                    new BookmarkViewUtils.Args(app, helper.getReadableDatabase(), uri, 1, config))) {
                while (cursor.moveToNext()) names.add(cursor.getString(1));
            }
            // The counts are read after the rows are consumed and the cursor closed, giving the
            // totals this query stored in the config.
            return names + " " + config.currentLabelNum + "/" + config.currentBookmarkNum;
        });
    }
}
