package com.brarilin.gbookmark.platform;

import android.content.Intent;
import android.net.Uri;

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
    public Intent toShareAction() {
        return new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    /**
     * Creates Intent to launch view application
     *
     * @return Intent to launch view application
     */
    public Intent toViewAction() {
        // setDataAndType is needed because setData alone would clear the type and setType would
        // clear the data.
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), mimeType);
    }
}
