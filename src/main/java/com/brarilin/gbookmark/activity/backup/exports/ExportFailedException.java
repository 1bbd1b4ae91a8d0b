/*
 * Checked exception raised by the export steps; each one carries a Category saying whether
 * writing, downloading or authorization failed, and callers branch on getCategory to pick the
 * message shown to the user.
 */
package com.brarilin.gbookmark.activity.backup.exports;

public class ExportFailedException extends Exception {
    public enum Category {
        failedToWriteFile,
        failedToDownload,
        unAuthorized
    }

    private final Category category;

    ExportFailedException(
            String detailMessage, Category category) {
        super(detailMessage);
        this.category = category;
    }

    ExportFailedException(
            String detailMessage, Throwable throwable, Category category) {
        super(detailMessage, throwable);
        this.category = category;
    }

    ExportFailedException(Throwable throwable, Category category) {
        super(throwable);
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }
}
