/*
 * In-memory cursor holding the fixed "all bookmarks" and "unlabeled" folder rows that head the
 * root list.
 */
package com.brarilin.gbookmark.activity.navigator.model;

import android.database.MatrixCursor;

import com.brarilin.gbookmark.config.AppState;
import com.brarilin.gbookmark.store.GBookmarkProvider;

class SpecialCursor extends MatrixCursor {

    public SpecialCursor(int depth, String allBookmarkName, String unlabeledName, AppState appState) {
        super(new String[] {
                "_id",
                "name",
                "summary",
                "url",
                "favicon"});

        // Rows appear only at depth 0. Deeper levels get an empty cursor with the same columns.
        if (depth == 0) {
            
            // A null name leaves that row out. The ids are fixed at 0 and 1.
            if (allBookmarkName != null) {
                // The summary reads like "42 items" from AppState. The url column holds the
                // provider URI of that special list.
                addRow(new String[] { "0", allBookmarkName, String.valueOf(appState
                        .getBookmarkCountAll())
                        + " items", GBookmarkProvider.CONTENT_URI.toString() + "bookmarks/all",
                        "s_folder" });
            }

            if (unlabeledName != null) {
                addRow(new String[] { "1", unlabeledName,
                        String.valueOf(appState.getBookmarkCountUnlabeled()) + " items",
                        GBookmarkProvider.CONTENT_URI.toString() + "bookmarks/unlabel", "s_folder" });
            }
        }
    }
}
