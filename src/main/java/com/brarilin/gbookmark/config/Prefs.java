/*
 * Gives typed reads and writes over the app's default preference file, with a default for each
 * absent key. List-style settings are stored as strings and parsed on every read, so a stored
 * value that is not a number makes the getter throw NumberFormatException. Every setter commits
 * synchronously before returning.
 */
package com.brarilin.gbookmark.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brarilin.gbookmark.R;

public class Prefs {
    private final SharedPreferences mPrefs;

    public Prefs(Context context) {
        mPrefs = getPreference(context);
    }

    private static SharedPreferences getPreference(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Clears the whole default file, which also holds the account keys written by
     * AuthConfigFallback; the cached config in AuthConfigManager keeps its in-memory values.
     */
    public void clear_all() {
        mPrefs.edit().clear().commit();
    }

    public boolean enableDownloadFavicon() {
        return mPrefs.getBoolean("download_favicon", false);
    }

    /**
     * Stored under "app_ready"; VersionManager sets it true only when an earlier version code had
     * been recorded.
     */
    public boolean getAppUpdated() {
        return mPrefs.getBoolean("app_ready",false);
    }

    public int getBookmarkSearchOption() {
        // Default 0x0f turns on all four match bits that saveSearchOption() writes (ignore case 8,
        // name 4, url 2, annotation 1).
        return mPrefs.getInt("bookmark_search_option", 0x0f);
    }

    public int getCompleteMode() {
        return Integer.valueOf(mPrefs.getString("auto_complete_mode", "1"));
    }

    public String getDefaultLabel() {
        return mPrefs.getString("unlabeled_name", "unlabeled");
    }

    public int getDefaultSortMode() {
        return Integer.parseInt(mPrefs.getString("default_sort", "1"));
    }

    public boolean getEnableDebug() {
        return mPrefs.getBoolean("enable_debug", false);
    }

    public boolean getEnableIncrementalSearch() {
        return mPrefs.getBoolean("incremental_search", false);
    }

    public boolean getEnableSearchBookmark() {
        return mPrefs.getBoolean("enable_search_bookmark", true);
    }

    public boolean getEnableSearchLabel() {
        return mPrefs.getBoolean("enable_search_label", true);
    }

    public boolean getFinishOnBrowse() {
        return mPrefs.getBoolean("finish_on_browse", false);
    }

    public long getLastSyncTime() {
        return mPrefs.getLong("last_sync_time", 0);
    }

    public int getLastVersion() {
        return mPrefs.getInt("last_app_version", 0);
    }
    /**
     * Returns 0 when the interval is 0; otherwise last sync plus interval, e.g. last sync 1000 and
     * interval 3600000 give 3601000. With no sync recorded the last time is 0, so the result
     * equals the interval.
     */
    public long getNextSyncTime() {
        long millis = getSyncIntervalMillis();
        if (millis == 0) {
            return 0;
        } else {
            return getLastSyncTime() + millis;
        }
    }

    public String getSeparatePattern() {
        // The stored pattern counts only while separation is enabled; otherwise the result is an
        // empty string.
        return mPrefs.getBoolean("label_seperate_enable", false) ? mPrefs.getString("label_seperate_pattern", "") : "";
    }

    public boolean getSeparatorShown() {
        return mPrefs.getBoolean("label_seperate_enable", false) && mPrefs.getBoolean("label_seperate_shown", true);
    }

    public float getSummaryTextSize() {
        // The same "text_size" value is scaled by 3 here and by 4 for titles; the default "5"
        // gives 15 and 20.
        return Integer.valueOf(mPrefs.getString("text_size", "5")) * 3;
    }

    public long getSyncIntervalMillis() {
        // Parsed as a long on every call; the default "0" makes getNextSyncTime() return 0.
        return Long.valueOf(mPrefs.getString("sync_interval", "0"));
    }

    public int getSyncMax() {
        return Integer.valueOf(mPrefs.getString("max_sync_num", "0"));
    }

    public boolean getSyncOnStart() {
        return mPrefs.getBoolean("sync_on_start", false);
    }

    public int getTheme() {
        // Only the exact string "Dark" picks the dark style; any other value, including an unknown
        // one, gives the light style.
        String app_theme = mPrefs.getString("app_theme", "Light");
        if ("Dark".equals(app_theme)) {
            return R.style.GBookmark_Main;
        } else {
            return R.style.GBookmark_Light_Main;
        }
    }

    public float getTitleTextSize() {
        return Integer.valueOf(mPrefs.getString("text_size", "5")) * 4;
    }

    public void saveSearchOption(boolean enable_search_label, boolean enable_search_bookmark, boolean opt_matchignorecase, boolean opt_matchinname, boolean opt_matchinurl, boolean opt_matchinannotation) {
        // Each option adds its own bit, so the sum stays within 0 to 15; e.g. ignore case and url
        // only give 8 + 2 = 10.
        int flags = (opt_matchignorecase ? 8 : 0) + (opt_matchinname ? 4 : 0) + (opt_matchinurl ? 2 : 0) + (opt_matchinannotation ? 1 : 0);
        mPrefs.edit().putBoolean("enable_search_label", enable_search_label).putBoolean("enable_search_bookmark", enable_search_bookmark).putInt("bookmark_search_option", flags).commit();
    }

    public void setAppUpdated(boolean isUpdated) {
        mPrefs.edit().putBoolean("app_ready",isUpdated).commit();
    }

    public void setEnableDebug(boolean isEnable) {
        mPrefs.edit().putBoolean("enable_debug",isEnable).commit();
    }

    public void setLastVersion(int versionCode) {
        mPrefs.edit().putInt("last_app_version", versionCode).commit();
    }

    /**
     * Written here only; nothing in this class reads "need_rebuild".
     */
    public void setNeedRebuild(boolean needRebuild) {
        mPrefs.edit().putBoolean("need_rebuild", needRebuild).commit();
    }

    public void setSyncCompleted(long time) {
        // Sets "need_reload" true in the same commit as the time; nothing in this class reads or
        // clears that flag.
        mPrefs.edit().putLong("last_sync_time", time).putBoolean("need_reload",true).commit();
    }

    public boolean syncOnlyWifi() {
        return mPrefs.getBoolean("sync_only_wifi", false);
    }
}
