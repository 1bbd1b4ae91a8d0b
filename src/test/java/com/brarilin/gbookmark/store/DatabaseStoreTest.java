/*
 * Runs a full store pass twice against the app database and checks the resulting bookmark and
 * label rows. sync drives DatabaseStore in a fixed order: collectFavicon, then storeXmlBookmark
 * with the XML list, then storeRssToNote to attach annotations by bookmark id, then commit. The
 * NotifyWorker it passes ignores every callback.
 */
package com.brarilin.gbookmark.store;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.StandinHost;
import com.brarilin.gbookmark.sync.NotifyWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseStoreTest {
    /**
     * Three bookmarks: one with an escaped ampersand and two labels, one with no title, and one
     * with an empty labels element. Their timestamps are not in order.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><bookmarks>"
            + "<bookmark><title>Fish &amp; Chips</title><url>https://a.example/</url><timestamp>3000</timestamp><id>11</id>"
            + "<labels><label>food</label><label>uk</label></labels></bookmark>"
            + "<bookmark><url>https://b.example/</url><timestamp>1000</timestamp><id>12</id><labels><label>food</label></labels></bookmark>"
            + "<bookmark><title>C</title><url>https://c.example/</url><timestamp>2000</timestamp><id>13</id><labels></labels></bookmark>"
            + "</bookmarks>";
    /**
     * Notes attach by smh:bkmk_id. Id 12 gets an entity-escaped annotation, and id 13 has an item
     * with no annotation.
     */
    private static final String RSS = "<rss xmlns:smh=\"urn:x\"><channel><smh:signature>s</smh:signature>"
            + "<item><smh:bkmk_id>12</smh:bkmk_id><smh:bkmk_annotation>see &lt;menu&gt;</smh:bkmk_annotation></item>"
            + "<item><smh:bkmk_id>13</smh:bkmk_id></item></channel></rss>";

    private static void sync(App app) {
        DatabaseStore store = new DatabaseStore(app, new NotifyWorker() {
            public void shutdown() {}
            public void updateProgress(int count, int max) {}
            public void updateState(int state) {}
        });
        // This runs before storeXmlBookmark. The assertions below show that a favicon written
        // between two passes is still on its row after the second pass.
        store.collectFavicon();
        store.storeXmlBookmark(XML, 2);
        store.storeRssToNote(RSS);
        store.commit();
    }

    /** Rows, notes and label counts come from the XML and RSS; a second sync replaces the rows but keeps icons. */
    @Test
    public void xmlAndRssReplaceBookmarksAndLabels() {
        App app = (App) RuntimeEnvironment.getApplication();
        sync(app);
        // A store built with a null worker is used here only to write one favicon, keyed by URL.
        new DatabaseStore(app, null).storeFavicon("https://a.example/", "icon-a");
        sync(app);

        // Untitled bookmark 12 takes its URL as its name, and entities come out decoded. Notes
        // stay null where no annotation exists, while 12 holds "see <menu>". Only 11 carries
        // icon-a; the others have an empty favicon.
        assertEquals(asList("11|Fish & Chips|food,uk|null|icon-a|3000", "12|https://b.example/|food|see <menu>||1000",
                "13|C||null||2000"), StandinHost.query("select element_id, name, label, note, favicon, mtime from bookmark_table order by element_id"));
        // The empty label counts bookmark 13 at mtime 2000. "food" counts two bookmarks and takes
        // the newest mtime, 3000, not 1000.
        assertEquals(asList("|1|2000", "food|2|3000", "uk|1|3000"),
                StandinHost.query("select name, ref_count, mtime from label_table order by name"));
        // each label row gets its own _id
        assertEquals(asList("3"), StandinHost.query("select count(distinct _id) from label_table"));
    }
}
