/*
 * Checks LabelSplitter.CharactersSplitter and FolderBuilder.buildFolders, which turn labels into
 * label_folder rows. tokens renders each split record as prefix|token. folders builds the table
 * inside one database transaction, from the bookmarks SyncedBookmarks stored, and lists each row
 * whose url is not empty.
 */
package com.brarilin.gbookmark.store;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.brarilin.gbookmark.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderBuilderTest {

    @Test
    public void splitterTakesEachPatternCharacterAndRunsAsOneSeparator() {
        // Each pattern character is a separator, and a run of them forms one separator that
        // becomes the next token's prefix. With "/.", "a/.b.c" gives a, then "/." before b, then
        // "." before c.
        assertEquals(Arrays.asList("|a", "/.|b", ".|c"), tokens("/.", "a/.b.c"));
        // A leading separator becomes the first token itself, with an empty prefix. A trailing
        // separator leaves an empty token, and an empty pattern never splits.
        assertEquals(Arrays.asList("|/", "/|a"), tokens("/", "/a"));
        assertEquals(Arrays.asList("|a", "/|"), tokens("/", "a/"));
        assertEquals(Arrays.asList("|a/b"), tokens("", "a/b"));
    }

    @Test
    public void buildsNestedFoldersFromSyncedLabels() {
        // work's count of 3 comes from Beta, Eta and the child Alpha. Its mtime of 4 is Beta's,
        // the newest of the three.
        SyncedBookmarks.store();
        // url name depth count mtime: a parent counts its own and its children's bookmarks
        assertEquals(Arrays.asList("home home 1 1 5", "to_read to_read 1 1 1", "work work 1 3 4", "work/dev dev 2 1 2"),
                folders("/", false));
        // With shown set to true, the child's name keeps its separator as "/dev". With an empty
        // pattern the label is not split, so "work/dev" becomes a depth-1 folder under its full
        // name.
        assertEquals("work/dev /dev 2 1 2", folders("/", true).get(3));
        assertEquals("work/dev work/dev 1 1 2", folders("", true).get(3));
    }

    private static List<String> tokens(String pattern, String label) {
        List<String> tokens = new ArrayList<>();
        for (LabelSplitter.TokenRecord record : new LabelSplitter.CharactersSplitter(pattern).split(label)) {
            tokens.add(record.prefix + "|" + record.token);
        }
        return tokens;
    }

    private static List<String> folders(String pattern, boolean shown) {
        // buildFolders and the query run in one transaction callback on the app's helper, and the
        // row list is the callback's return value.
        return App.getInstance(RuntimeEnvironment.getApplication()).getDB().transaction(helper -> {
            FolderBuilder.buildFolders(helper, pattern, shown);
            List<String> rows = new ArrayList<>();
            // try-with-resources closes the cursor. The url<>'' filter leaves out the row whose
            // url is empty.
            try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                    "select url,name,depth,ref_count,mtime from label_folder where url<>'' order by url", null)) {
                while (cursor.moveToNext()) {
                    rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getInt(2) + " "
                            + cursor.getInt(3) + " " + cursor.getLong(4));
                }
            }
            return rows;
        });
    }
}
