/*
 * Holds the export directory found through ExternalStorage and builds paths for new export files
 * inside it. newFile only creates the LocalBookmarkFile object; nothing is written to disk.
 */
package com.brarilin.gbookmark.activity.backup.model;

import android.content.Context;
import android.os.Bundle;

import com.brarilin.gbookmark.store.ExternalStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class ExportedListSession extends Observable {

    private final List<LocalBookmarkFile> mExportedList = new ArrayList<>();
    private final File mExportDirectory;
    public final Bundle sessionState = new Bundle();

    private ExportedListSession(File exportDirectory) {
        mExportDirectory = exportDirectory;
    }

    public static ExportedListSession createAsDefault(Context context) {
        return new ExportedListSession(new ExternalStorage(context).exportDir);
    }

    public LocalBookmarkFile newFile(String label, long timestamp) {
        return LocalBookmarkFile.newFile(mExportDirectory, label, timestamp);
    }

}
