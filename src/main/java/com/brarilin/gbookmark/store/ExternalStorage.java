package com.brarilin.gbookmark.store;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;

/**
 * Works out export and favicon folders under both the shared external root's GBookmarks folder and
 * the app's own external files folder, and moves each older folder to the newer place. A folder is
 * moved only with write permission, only when the old folder exists and only when the new one does
 * not yet exist.
 */
public class ExternalStorage {
    public final File externalClassicDir = Environment.getExternalStorageDirectory();
    public final File externalPrivateDir;

    public final File exportDir;
    public final File faviconDir;

    public final File exportDirClassic;
    public final File faviconDirClassic;



    public ExternalStorage(Context context) {
        // getExternalFilesDir may return null when storage is unavailable; the derived folders are
        // then null and isMigrationRequired skips them.
        this.externalPrivateDir = context.getExternalFilesDir(null);

        this.exportDir = getSubDirectory(externalPrivateDir, "exports");
        this.faviconDir = getSubDirectory(externalPrivateDir, "favicon");

        // A child name with a leading slash still resolves under root with File(File, String).
        this.exportDirClassic = getSubDirectory(externalClassicDir, "/GBookmarks/exports");
        this.faviconDirClassic = getSubDirectory(externalClassicDir, "/GBookmarks/favicon");
    }

    private static File getSubDirectory(File root, String name) {
        if (root == null) return null;
        return new File(root, name);
    }

    /**
     * 移動条件を確認する
     *
     * @param from 移動元（GBookmarks配下のフォルダ）
     * @param to   移動先（アプリ専用フォルダ配下）
     */
    private static boolean isMigrationRequired(File from, File to) {
        return from != null && from.exists()
                && to != null && !to.exists();
    }

    /**
     * フォルダを移動する
     *
     * @param from 移動元（GBookmarks配下のフォルダ）
     * @param to   移動先（アプリ専用フォルダ配下）
     * @return 移動した場合はtrue　|　移動不要/失敗の場合はfalse
     */
    private static boolean migrate(File from, File to) {
        if (isMigrationRequired(from, to)) {
            // renameTo returns false when the move fails, for example across filesystems, and the
            // old folder is left where it was.
            return from.renameTo(to);
        }
        return false;
    }



    public boolean checkPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void migrateExternalStorage(Context context) {

        // Nothing moves without permission; because the checks run again on each call, a later
        // call can still migrate.
        if (!checkPermissionGranted(context)) return;

        migrate(exportDirClassic, exportDir);
        migrate(faviconDirClassic, faviconDir);
    }

}
