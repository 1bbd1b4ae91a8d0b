package com.brarilin.gbookmark.activity.backup.exports;

/**
 * The worker stores these by name() and reads them back with valueOf, so renaming a constant
 * breaks saved arguments.
 */
public enum ExportLocation {
    // Storage Access Framework (Android 4.4 or later)
    DocumentProvider,

    // getExternalFilesDir
    PrivateExternalStorage,

    // Share apps
    Share,
}
