/*
 * Caches favicon drawables in memory, keyed by host, and backs them with files in a favicon
 * directory on external storage. The constructor starts a background thread that migrates storage
 * and creates the directory, then fills the map with the default, folder and special-folder icons.
 * A lookup checks the map first, then decodes a file named after the host and caches the result.
 * The plain HashMap is shared by lookups and the clear methods without locking.
 */
package com.brarilin.gbookmark.store;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class IconCache {

    private final HashMap<String, Drawable> icon_map_ = new HashMap<String, Drawable>();

   
    private final File root_dir_;

    public IconCache(final Context context) {
        final ExternalStorage ext_storage = new ExternalStorage(context);
        root_dir_ = new ExternalStorage(context).faviconDir;
        // Migration and mkdirs run off the calling thread, so a lookup made right after
        // construction may find no file yet and return the default.
        new Thread(() -> {
            ext_storage.migrateExternalStorage(context);
        
            if (root_dir_ != null && !root_dir_.exists()) {
                root_dir_.mkdirs();
            }
        }).start();
        // init_map runs synchronously, so the default and folder icons are in the map before the
        // constructor returns.
        init_map(context);
    }

    private void setDefaultDrawable(Drawable d) {
        setDrawable("default", d);
    }

    private void setDrawable(String key, Drawable d) {
        // The replaced drawable's callback is cleared so it no longer holds on to the view it was
        // drawn into.
        Drawable old = icon_map_.get(key);
        if (old != null) {
            old.setCallback(null);
        }
        icon_map_.put(key, d);
    }

    public long getCacheSize() {
        return (root_dir_ != null ? FileUtils.getFileSize(root_dir_) : 0);
    }

    public Drawable getFaviconFromCache(String host, boolean returnDefault) {
        Drawable drawable = icon_map_.get(host);
        if (drawable != null) {
            return drawable;
        }
        try {
            // A null host would read a file named "null", but the null key set in init_map answers
            // first, so this is reached only after remove_all.
            File f = new File(root_dir_, host == null ? "null" : host);
            if (f.exists() && f.isFile()) {
                try (FileInputStream in = new FileInputStream(f)) {
                    drawable = BitmapDrawable.createFromStream(in, f.getAbsolutePath());
                }
            }
            // If decoding fails, nothing is cached, so the file is read again on the next call.
            if (drawable != null) {
                icon_map_.put(host, drawable);
                return drawable;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // After remove_all the map is empty, so this returns null even when returnDefault is true,
        // until init_map runs again.
        return returnDefault ? icon_map_.get("default") : null;
    }

    public String getRootPath() {
        return root_dir_.getAbsolutePath();
    }

    public void init_map(Context context) {
        setDefaultDrawable(context.getResources().getDrawable(R.drawable.ic_launcher_gbookmark));
        setDrawable("folder", context.getResources().getDrawable(R.drawable.ic_folder));
        setDrawable("s_folder", context.getResources().getDrawable(R.drawable.ic_special_folder));
        // Empty and null hosts alias the default, so they return it without touching disk.
        setDrawable("", icon_map_.get("default"));
        setDrawable(null, icon_map_.get("default"));
    }

    public void remove_all(final boolean from_main_thread) {
        
        // Callbacks are detached only on the main thread. Otherwise the drawables are dropped with
        // their callbacks still set.
        if (from_main_thread) {
            remove_callback();
        }
        icon_map_.clear();
    }

    public void remove_callback() {
        for (Drawable drawable : icon_map_.values()) {
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
    }

}
