/*
 * Wraps a bookmark HTML file, returning its name for display and reading its whole content as
 * UTF-8 text. It also builds the paths used for new export files.
 */
package com.brarilin.gbookmark.activity.backup.model;

import com.brarilin.gbookmark.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;

public class LocalBookmarkFile {
    public final File file;

    private static final DateFormat timeFormat = DateFormat.getDateTimeInstance();

    public LocalBookmarkFile(File file) {
        this.file = file;
    }

    public String getDisplayName() {
        return getFileName();
    }

    public String getFileName() {
        return file.getName();
    }

    public String readForString() throws IOException {
        return IOUtils.toString(new FileInputStream(file), "UTF-8", 1024);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    /**
     * A null or empty label is left out of the name. With timestamp 42, label "autobackup" gives
     * bookmarks-autobackup-42.html and no label gives bookmarks-42.html.
     */
    public static LocalBookmarkFile newFile(File exportRoot, String filterName, long timestamp) {
        final String prefix = (filterName == null || filterName.length() <= 0) ? "" : filterName + "-";

        final File file = new File(exportRoot, "bookmarks-" + prefix + timestamp + ".html");
        return new LocalBookmarkFile(file);
    }

}
