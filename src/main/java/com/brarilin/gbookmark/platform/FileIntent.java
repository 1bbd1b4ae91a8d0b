package com.brarilin.gbookmark.platform;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * FileIntent makes Intents around a file
 */
public class FileIntent {

    /**
     * A file
     */
    public final File file;

    /**
     * MIME type of a file
     */
    public final String mimeType;

    public FileIntent(final File file, final String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
    }

    /**
     * Creates Intent to share a file
     *
     * @return Intent to launch share application
     */
    public Intent toShareAction(final Context context) {
        return new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, contentUri(context))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Creates Intent to launch view application
     *
     * @return Intent to launch view application
     */
    public Intent toViewAction(final Context context) {
        // setDataAndType is needed because setData alone would clear the type and setType would
        // clear the data.
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(contentUri(context), mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * A file URI may not leave the app: the file goes out through the app's FileProvider, so it
     * must lie under one of the provider's paths.
     */
    private Uri contentUri(final Context context) {
        return FileProvider.getUriForFile(context, "com.brarilin.gbookmark.fileprovider", file);
    }
}
