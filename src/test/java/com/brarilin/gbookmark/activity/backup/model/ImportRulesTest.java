/*
 * Tests the two stages of import. NetScapeBookmark.parse turns Netscape HTML into a flat list of
 * label and bookmark records. UploadSelectionDB stores those records, counts the bookmarks per
 * label, records which labels are kept and yields the rows to upload. The selection test deletes
 * its database file at the end.
 */
package com.brarilin.gbookmark.activity.backup.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseBooleanArray;

import com.brarilin.gbookmark.store.Bookmark;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportRulesTest {

    @Test
    public void parseReadsLabelsBookmarksNotesAndEntities() {
        // One folder with two links. LAST_MODIFIED is ignored, entities are decoded, and a <DD>
        // line becomes the note of the link before it.
        List<NetScapeBookmark.Record> records = NetScapeBookmark.parse("<DL><p>\n"
                + "<DT><H3 ADD_DATE=\"5\" LAST_MODIFIED=\"6\">a &amp; b</H3>\n<DL><p>\n"
                + "<DT><A HREF=\"https://x.example/?q=1\" ADD_DATE=\"7\">&quot;T&quot; &lt;1&gt;&nbsp;</A>\n"
                + "<DD>note &amp; more\n"
                + "<DT><A HREF=\"https://y.example/\" ADD_DATE=\"8\">Y</A>\n</DL><p>\n");

        // A folder gives a label record with an empty url and note; each link after it gives a
        // bookmark record.
        assertEquals("[label{name: a & b,timestamp: 5,url: ,note: },"
                + " bookmark{name: \"T\" <1> ,timestamp: 7,url: https://x.example/?q=1,note: note & more},"
                + " bookmark{name: Y,timestamp: 8,url: https://y.example/,note: }]", records.toString());
    }

    private static List<String> uploads(UploadSelectionDB db) {
        List<String> rows = new ArrayList<>();
        for (Bookmark b : db.queryUploadSelections()) rows.add(b.url + "|" + b.title + "|" + b.label + "|" + b.note + "|" + b.timestamp);
        return rows;
    }

    @Test
    public void selectionLinksLabelsOnceAndUploadsOnlyKeptLabels() {
        UploadSelectionDB db = new UploadSelectionDB(RuntimeEnvironment.getApplication(), "selection");
        // u0 comes before any folder, and u2 appears under both a and b with different titles and
        // dates.
        db.insert(NetScapeBookmark.parse("<DT><A HREF=\"u0\" ADD_DATE=\"1\">before any label</A>\n"
                + "<DT><H3 ADD_DATE=\"2\">a</H3>\n"
                + "<DT><A HREF=\"u1\" ADD_DATE=\"3\">one</A>\n<DD>n1\n"
                + "<DT><A HREF=\"u2\" ADD_DATE=\"4\">two</A>\n"
                + "<DT><H3 ADD_DATE=\"5\">b</H3>\n"
                + "<DT><A HREF=\"u2\" ADD_DATE=\"9\">two again</A>\n"
                + "<DT><A HREF=\"u3\" ADD_DATE=\"6\">three</A>\n"));

        UploadSelectionDB.LabelSelection labels = db.queryLabelSelections();
        // Labels come in reverse of their first appearance, each with its count: a holds u1 and
        // u2, and b holds u2 and u3.
        assertEquals("[b (2), a (2)]", labels.toString());
        // Duplicate URLs merge into one row that keeps the first title and date and joins the
        // labels, so u2 reads two|a,b|4. u0 keeps an empty label.
        assertEquals("[u0|before any label|||1, u1|one|a|n1|3, u2|two|a,b||4, u3|three|b||6]", uploads(db).toString());

        // Checked positions follow the list: b kept, a dropped.
        SparseBooleanArray checked = new SparseBooleanArray();
        // Position 0 is b in the listed order. a, being absent from the array, is taken as
        // unchecked.
        checked.put(0, true);
        labels.applySelection(checked);
        db.updateLabelSelection(labels);
        UploadSelectionDB.LabelSelection stored = db.queryLabelSelections();
        assertTrue(stored.get(0).isKeeped && !stored.get(1).isKeeped);
        // With a dropped, u1 loses its only label and u2 keeps just b; notes and dates stay as
        // they were.
        assertEquals("[u0|before any label|||1, u1|one||n1|3, u2|two|b||4, u3|three|b||6]", uploads(db).toString());
        db.deleteFile();
    }
}
