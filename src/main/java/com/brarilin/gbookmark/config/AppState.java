/*
 * Keeps the total and unlabeled bookmark counts in memory and writes them to the private "app"
 * preference file whenever they are updated. The getters return only what this instance was last
 * given, since nothing here reads the stored values back.
 */
package com.brarilin.gbookmark.config;

import android.content.Context;
import android.content.SharedPreferences;

public class AppState {
    private long bookmark_count_all;
    private long bookmark_count_unlabeled;

    private SharedPreferences _open(Context context) {
        return context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public long getBookmarkCountAll() {
        return bookmark_count_all;
    }

    public long getBookmarkCountUnlabeled() {
        return bookmark_count_unlabeled;
    }

    /**
     * The fields change before the write, so the getters already show the new counts even if the
     * commit fails.
     */
    public void updateBookmarkCount(Context context, long count_all, long count_unlabeled) {
        bookmark_count_all = count_all;
        bookmark_count_unlabeled = count_unlabeled;

        SharedPreferences pref = _open(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("bookmark_count_all", count_all);
        editor.putLong("bookmark_count_unlabeled", count_unlabeled);
        editor.commit();
    }
}
