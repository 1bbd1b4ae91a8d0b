package com.brarilin.gbookmark.store;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.sync.NotifyWorker;

import org.robolectric.RuntimeEnvironment;

/**
 * Test data: stores bookmarks in the app's DB the way a sync does (DatabaseStore from the server's
 * XML and RSS). Label folders are built later, by the main screen or FolderBuilder.
 */
public class SyncedBookmarks {

    /** title, url, timestamp, labels...; newest first, as the server sends them. */
    private static final String[][] BOOKMARKS = {
            {"Delta", "https://d.example/", "5", "home"},
            {"Beta", "https://b.example/", "4", "work"},
            {"Gamma", "https://c.example/page_1", "3"},
            {"Alpha", "https://a.example/", "2", "work/dev"},
            {"Eta", "https://e.example/", "1", "to_read", "work"},
    };

    public static void store() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><bookmarks>");
        for (int i = 0; i < BOOKMARKS.length; i++) {
            String[] b = BOOKMARKS[i];
            xml.append("<bookmark><title>").append(b[0]).append("</title><url>").append(b[1])
                    .append("</url><timestamp>").append(b[2]).append("</timestamp><id>").append(i + 1)
                    .append("</id><labels>");
            for (int l = 3; l < b.length; l++) xml.append("<label>").append(b[l]).append("</label>");
            xml.append("</labels></bookmark>");
        }
        String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:smh=\"urn:x\"><channel>"
                + "<smh:signature>sig</smh:signature><item><link>https://c.example/page_1</link>"
                + "<smh:bkmk_id>3</smh:bkmk_id><smh:bkmk_annotation>read later</smh:bkmk_annotation></item>"
                + "</channel></rss>";

        DatabaseStore store = new DatabaseStore(App.getInstance(RuntimeEnvironment.getApplication()), new NotifyWorker() {
            public void shutdown() {
            }

            public void updateProgress(int count, int max) {
            }

            public void updateState(int state) {
            }
        });
        store.collectFavicon();
        store.storeXmlBookmark(xml.append("</bookmarks>").toString(), 2);
        store.storeRssToNote(rss);
        store.commit();
    }
}
