/*
 * Static helpers that read and write bookmark_table. They collect url-to-favicon pairs,
 * bulk-insert parsed bookmark maps, copy notes from an annotation XML list, look bookmarks up by
 * url, and upsert or delete one bookmark. The multi-row writers compile one statement, bind and
 * execute it once per item, and commit once inside a transaction. The statement is closed in an
 * outer finally even when the transaction fails.
 */
package com.brarilin.gbookmark.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.brarilin.gbookmark.store.database.BookmarkTableDriver;
import com.brarilin.gbookmark.store.database.DatabaseHelper;
import com.brarilin.gbookmark.util.XmlItemList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 補完的関数集
 */

public class BookmarkDao {


    /////////////////////////////////////
    //faviconを処理する
    static Map<String, String> allFavicon(DatabaseHelper openHelper) {
        // Rows that share a url overwrite each other in the map, so each url keeps the favicon of
        // the last row read; an empty table gives an empty map.
        Map<String, String> map = new HashMap<>();
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor c = db.rawQuery("select url,favicon from bookmark_table", null);
        try {
            if (c.getCount() > 0 && c.moveToFirst()) {
                do {
                    map.put(c.getString(0), c.getString(1));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return map;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //書込み関数群
    //////
    static void bulkInsert(SQLiteDatabase db, List<HashMap<String, String>> result, HashMap<String, String> faviconMap) {
        SQLiteStatement statement = DatabaseHelper.getBookmarkInsertStatement(db);
        try {
            db.beginTransaction();
            try {
                for (HashMap<String, String> entry : result) {
                    // A missing or non-numeric timestamp throws NumberFormatException, and
                    // endTransaction then rolls back every row in this call.
                    long mtime = Long.valueOf(entry.get("timestamp"));

                    String label = entry.get("label");
                    String title = entry.get("title");
                    String url = entry.get("url");
                    String favicon = faviconMap.get(url);
                    // A missing title falls back to the url. url, id and label must be non-null,
                    // because SQLiteStatement.bindString rejects null with
                    // IllegalArgumentException.
                    if (title == null)
                        title = url;

                    // Positions follow the statement from
                    // DatabaseHelper.getBookmarkInsertStatement. Positions 1 and 6 are not bound
                    // here, and the other bindings carry over between executions of the reused
                    // statement.
                    statement.bindString(2, title);
                    statement.bindString(3, entry.get("id"));
                    statement.bindString(4, url);
                    statement.bindString(5, label);
                    // Urls with no cached favicon get "" instead of null, which bindString would
                    // reject.
                    statement.bindString(7, favicon != null ? favicon : "");
                    statement.bindLong(8, mtime);
                    statement.bindLong(9, 0);

                    statement.execute();
                }
                // This line is reached only if every row executed; otherwise endTransaction
                // discards all rows of this call.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            statement.close();
        }
    }

    static void updateFavicon(DatabaseHelper helper, String url, String faviconId) {
        // Sets the favicon on every row with this url and inserts nothing when no row matches.
        helper.getWritableDatabase().execSQL("update bookmark_table set favicon=? where url=?",
                new String[]{faviconId, url});
    }


    static void saveNotes(SQLiteOpenHelper openHelper, XmlItemList elements) {
        int size = elements.getItemLength();
        SQLiteDatabase db = openHelper.getWritableDatabase();
        SQLiteStatement stm = db.compileStatement("update bookmark_table set note=? where element_id=?");
        try {
            db.beginTransaction();
            try {
                // Each annotation's parent element must hold an smh:bkmk_id child, whose text is
                // used as element_id. A missing id, an empty annotation or a parent that is not an
                // Element throws, and all notes in the batch are rolled back.
                for (int i = 0; i < size; i++) {
                    Node elem = elements.getItem(i);
                    Element entry = (Element) elem.getParentNode();
                    NodeList id_list = entry.getElementsByTagName("smh:bkmk_id");
                    String id = id_list.item(0).getFirstChild().getNodeValue();
                    String value = elem.getFirstChild().getNodeValue();
                    stm.bindString(1, value);
                    stm.bindString(2, id);
                    stm.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            stm.close();
        }
    }

    /**
     * Reads every column with no ordering, and maps the first row with this url through
     * BookmarkTableDriver.cursor2item; returns null when there is no match.
     */
    public static Bookmark updateProgress_findBookmarkByURL(DatabaseHelper openHelper, String url) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        String[] columns = null;
        String selection = "url=?";
        String[] selectionArgs = new String[]{url};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query("bookmark_table", columns, selection, selectionArgs,
                groupBy, having, orderBy);
        try {
            return cursor.moveToFirst() ? new BookmarkTableDriver().cursor2item(cursor) : null;
        } finally {
            cursor.close();
        }
    }


    //urlをキーにブックマークを探す
    public static Bookmark editorModel_findBookmarkByURL(DatabaseHelper openHelper, String url) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select name,url,label,note,favicon from bookmark_table where url=?", new String[]{url});
        try {
            // More than one row with this url also gives null. id and timestamp are not selected,
            // so the result has a null id and an empty timestamp.
            if (cursor.getCount() != 1 || !cursor.moveToFirst()) {
                return null;
            }
            return new Bookmark.Builder()
                    .setTitle(cursor.getString(0))
                    .setUrl(cursor.getString(1))
                    .setLabel(cursor.getString(2))
                    .setNote(cursor.getString(3))
                    .setFaviconId(cursor.getString(4))
                    .build();
        } finally {
            cursor.close();
        }
    }


    public static void updateOrInsert(SQLiteOpenHelper openHelper, Bookmark bookmark) {
        SQLiteDatabase db = openHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", bookmark.title);
        values.put("label", bookmark.label);
        values.put("note", bookmark.note);
        // The value is milliseconds times 1000; for example, 1,700,000,000,000 ms is stored as
        // 1,700,000,000,000,000.
        values.put("mtime", System.currentTimeMillis() * 1000);
        values.put("element_id", bookmark.id);
        values.put("url", bookmark.url);
        // The update key is url and element_id together. If no row has both, a new row is
        // inserted, so giving an existing id a new url adds a row and leaves the old one in place.
        if (0 >= db.update("bookmark_table", values, "url=? and element_id=?", new String[]{bookmark.url, bookmark.id})) {
            db.insert("bookmark_table", "", values);
        }
    }

    static public int delete(SQLiteOpenHelper helper, Bookmark bookmark) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String whereClause = "element_id=?";
        String[] whereArgs = new String[]{bookmark.id};
        // Removes every row with this element_id, whatever its url, and returns how many rows were
        // deleted.
        return db.delete("bookmark_table", whereClause, whereArgs);
    }

}
