/*
 * Stages a sync in a separate "_write_bookmarks" database, then swaps it in as the main one.
 * storeXmlBookmark parses bookmark XML, inserts it in chunks and tallies labels, and
 * storeRssToNote adds notes to the staged rows. commit closes the staging helper and restores the
 * main database from its file. Favicons from the main database are reused only when collectFavicon
 * ran before storeXmlBookmark. Progress goes to the NotifyWorker after each chunk.
 */
package com.brarilin.gbookmark.store;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.store.database.DatabaseHelper;
import com.brarilin.gbookmark.sync.NotifyWorker;
import com.brarilin.gbookmark.util.XMLSaxPerserBase;
import com.brarilin.gbookmark.util.XmlItemList;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一時DBへ書き込み、commitで本体DBに反映するstore。
 */
public class DatabaseStore {
    private final App app;
    private final SQLiteOpenHelper openHelper;
    private final File dbFile;
    private final NotifyWorker notifyWorker;
    /**
     * Filled by collectFavicon and read by every bulkInsert chunk; while it is empty, inserted
     * rows get an empty favicon.
     */
    private final HashMap<String, String> faviconMap = new HashMap<>();

    public DatabaseStore(App app, NotifyWorker worker) {
        this.app = app;
        this.dbFile = app.getDatabasePath("_write_bookmarks");
        this.openHelper = new DatabaseHelper(app, "_write_bookmarks");
        this.notifyWorker = worker;
    }

    /**
     * 本体DBからfaviconキャッシュをコレクト。既存のfaviconを破棄しないで利用するため。
     */
    public void collectFavicon() {
        Map<String, String> map = this.app.getDB().transaction(BookmarkDao::allFavicon);
        faviconMap.clear();
        faviconMap.putAll(map);
    }

    /**
     * 本体に反映
     */
    public void commit() {
        // The staging helper is closed before its file is given to restoreFrom, so later writes
        // through this store would reopen the staging database.
        this.openHelper.close();//TMPDBは閉じる
        this.app.getDB().restoreFrom(this.dbFile);//本体をリストア
    }

    /**
     * Writes to the main database, not the staging one.
     */
    public void storeFavicon(String url, String faviconId) {
        this.app.getDB().transaction(db -> {
            BookmarkDao.updateFavicon(db, url, faviconId);
            return null;
        });
    }


    /**
     * Updates staged rows by element_id, so it only has an effect on bookmarks that
     * storeXmlBookmark has already inserted; any failure is rethrown as a RuntimeException.
     */
    public void storeRssToNote(String content) {
        try {
            XmlItemList elements = new XmlItemList(content).getElementsByTagName("smh:bkmk_annotation");
            BookmarkDao.saveNotes(openHelper, elements);
        } catch (Exception e) {
            throw new RuntimeException("failed to rss Sync", e);
        }
    }

    public void storeXmlBookmark(String content, int chunkSize) {
        try {
            final BookmarkBuilder builder
                    = (BookmarkBuilder) new XMLSaxPerserBase().parse(new BookmarkBuilder(), new StringReader(content));
            final int recordCount = builder.result.size();
            this.notifyWorker.updateState(2);
            this.notifyWorker.updateProgress(0, recordCount);
            SQLiteDatabase db = openHelper.getWritableDatabase();
            // Each chunk is a separate transaction, and chunkSize must be positive, because 0
            // leaves pos unchanged forever. With 250 records and chunkSize 100, the chunks are
            // [0,100), [100,200) and [200,250), and the reported progress is 100, 200 and 300 of
            // 250, because pos steps past the end.
            for (int pos = 0; pos < builder.result.size(); ) {
                int next = pos + chunkSize;
                int end = Math.min(next, builder.result.size());
                List<HashMap<String, String>> subData = builder.result.subList(pos, end);
                BookmarkDao.bulkInsert(db, subData, faviconMap);
                pos = next;
                this.notifyWorker.updateProgress(pos, recordCount);
            }
            this.notifyWorker.updateState(3);
            LabelDataCollector collector = new LabelDataCollector();
            for (HashMap<String, String> map : builder.result) {
                String label = map.get("label");
                long mtime = Long.valueOf(map.get("timestamp"));
                // Labels are split on commas with the surrounding whitespace trimmed. An empty
                // label string splits to [""], so unlabeled bookmarks count toward the "" entry.
                collector.append(label.split("\\s*,\\s*"), mtime);
            }
            collector.store(db);
        } catch (Exception e) {
            throw new RuntimeException("failed to xml Sync", e);
        }
    }

    public static class LabelDataCollector {
        /**
         * Keyed by label title and seeded with "" at count 0, so the empty label is always among
         * the stored labels.
         */
        final HashMap<String, Label> labelMap = new HashMap<>();

        public LabelDataCollector() {
            labelMap.put("", new Label.Builder().setTitle("").setCount(0).setModifiedTime(0).build());
        }

        /**
         * Each occurrence adds one to the count and keeps the latest time. For example, "a" at 5
         * and then at 3 gives count 2 and time 5, and a label repeated within one list counts
         * twice.
         */
        public void append(String[] labelList, long modifiedTime) {
            for (String label : labelList) {
                Label existing = labelMap.get(label);
                if (existing == null) {
                    Label labelData = new Label.Builder().setTitle(label).setCount(1).setModifiedTime(modifiedTime).build();
                    labelMap.put(label, labelData);
                } else {
                    Label.Builder b = new Label.Builder(existing).setCount(existing.count + 1);
                    if (existing.modifiedTime < modifiedTime) b.setModifiedTime(modifiedTime);
                    labelMap.put(label, b.build());
                }
            }
        }

        public boolean store(SQLiteDatabase db) {
            LabelDao.insertLabels(db, labelMap);
            return true;
        }
    }

    /**
     * Collects one map per bookmark element from the SAX parse, joining multiple label elements
     * into a single comma-separated "label" value.
     */
    public static class BookmarkBuilder extends XMLSaxPerserBase.SimpleDataBuilder {
        private final StringBuilder labelBuilder = new StringBuilder();
        public final ArrayList<HashMap<String, String>> result = new ArrayList<>();

        BookmarkBuilder() {
            super("bookmark");
        }

        @Override
        public void commitData(HashMap<String, String> data) {
            // The label buffer is cleared after each bookmark so its labels do not carry over.
            // result stores a copy, so later changes to data do not reach the stored entries.
            data.put("label", labelBuilder.toString());
            labelBuilder.setLength(0);
            result.add(new HashMap<String, String>(data));
        }

        @Override
        public void setData(String text) {
            if ("label".equals(super.lastTag)) {
                if (labelBuilder.length() > 0) labelBuilder.append(",");
                labelBuilder.append(text);
            } else {
                super.setData(text);
            }
        }
    }
}
