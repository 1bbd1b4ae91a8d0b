/*
 * Starts a system picker for an HTML file and copies the chosen content into the app cache, so it
 * can be read as a plain File. A caller first runs a request method through a UIComponent. It then
 * passes the URI returned in onActivityResult to copyContentUri.
 */
package com.brarilin.gbookmark.activity.backup.imports;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brarilin.gbookmark.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImportService {

    public static final int REQUEST_CODE_SELECT_DOCUMENT = 2;
    public static final int REQUEST_CODE_GET_CONTENT = 1;

    /**
     * Every copy goes to the same cache file name, so each import overwrites the previous one. It
     * returns null when the resolver gives no stream. The stream is closed even if the copy
     * throws.
     */
    File copyContentUri(Context context, Uri contentUri) throws IOException {
        final File cacheDir = context.getCacheDir();
        final File cacheFile = new File(cacheDir, "bookmark-content.html");
        final InputStream is = context.getContentResolver().openInputStream(contentUri);

        if (is == null) {
            return null;
        } else {
            try {
                IOUtils.copy(is, cacheFile);
            } finally {
                is.close();
            }
            return cacheFile;
        }
    }

    void requestGetContent(UIComponent uiComponent, int requestCode) {
        uiComponent.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("text/html"), requestCode);
    }

    void requestOpenDocument(UIComponent uiComponent, int requestCode) {
        uiComponent.startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/html")
                , requestCode);
    }

    /**
     * Lets the service start a picker through any component that has startActivityForResult, such
     * as the fragment above.
     */
    public interface UIComponent {

        void startActivityForResult(Intent intent, int code);

    }

}
