/*
 * Sends one bookmark change to the server, then applies it to the local database. request opens a
 * RemoteConnection and runs the subclass's onRequest. It sets onSuccess only if onRequest returns
 * without throwing, shuts the connection down either way and lets exceptions reach the caller.
 * updateDatabase is then called with a database helper: the update task writes mItem, which
 * onRequest may have replaced, and the delete task removes it.
 */
package com.brarilin.gbookmark.sync;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.network.RemoteConnection;
import com.brarilin.gbookmark.store.Bookmark;
import com.brarilin.gbookmark.store.BookmarkDao;

import java.io.IOException;

public abstract class RemoteUpdateTask {
    public Bookmark mItem;
    public boolean onSuccess = false;
    public Exception exception = null;

    public void request(Context context, Bookmark item) throws IOException {
        // The flag is reset first, so a reused task that fails does not keep an earlier success.
        onSuccess = false;
        mItem = item;

        RemoteConnection connection = new RemoteConnection();
        try {
            connection.setup(context, true);
            onRequest(connection, item);
            onSuccess = true;

        } finally {
            connection.shutdown();
        }
    }
    public abstract void onRequest(RemoteConnection conn, Bookmark item) throws IOException ;

    public abstract void updateDatabase(Context context, SQLiteOpenHelper helper);

    public static class BookmarkUpdateTask extends RemoteUpdateTask {
        @Override
        public void onRequest(RemoteConnection conn, Bookmark item) throws IOException {
            String updateID = conn.updateBookmark(item);
            // A null id throws RuntimeException, so request leaves onSuccess false. Otherwise
            // mItem is rebuilt; for example, the label "a , b ," becomes "a,b," and then "a,b".
            // Only one leading or trailing comma is stripped.
            if (updateID == null) {
                throw new RuntimeException("update id is null");
            } else {
                // Keeps the id returned by the server, so updateDatabase stores the bookmark under
                // that id, with its labels separated by bare commas as a sync stores them.
                mItem = new Bookmark.Builder(mItem)
                        .setId(updateID)
                        .setLabel(mItem.label.replaceAll("\\s*,\\s*", ",").replaceAll(",$", "").replaceAll("^,", ""))
                        .build();
            }
            ErrorReporter.debug_log(this, "update bookmark: " + updateID);
        }

        @Override
        public void updateDatabase(Context context, SQLiteOpenHelper helper) {
            BookmarkDao.updateOrInsert(helper, mItem);
        }
    }

    public static class BookmarkDeleteTask extends RemoteUpdateTask {
        @Override
        public void onRequest(RemoteConnection conn, Bookmark item) throws IOException {
            ErrorReporter.debug_log(this, "delete bookmark: " + item.id);
            conn.deleteBookmark(item);
        }

        @Override
        public void updateDatabase(Context context, SQLiteOpenHelper helper) {
            try {
                BookmarkDao.delete(helper, mItem);
            } finally {
                // The helper is closed after the delete, even if the delete throws. The update
                // task leaves it open.
                helper.close();
            }
        }
    }
}
