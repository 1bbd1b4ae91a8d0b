/*
 * Downloads the bookmark export from the remote service and delivers it to a content Uri, a file
 * or a share target. fetchExport opens a RemoteConnection, returns the exported bytes and turns
 * every failure into an ExportFailedException with a category. downloadToContentUri and
 * downloadToFile call it after opening their output and map I/O errors to failedToWriteFile. The
 * two request methods start system activities through a UIComponent, whose getContext and
 * startActivityForResult a Fragment already provides.
 */
package com.brarilin.gbookmark.activity.backup.exports;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.brarilin.gbookmark.network.AuthException;
import com.brarilin.gbookmark.network.RemoteConnection;
import com.brarilin.gbookmark.platform.AsyncToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExportService {
    /**
     * The prefix sits between "bookmarks-" and the yyyyMMdd-HHmmss timestamp with no separator
     * after it; Locale.US keeps the digits ASCII whatever the device locale.
     */
    public String createExportNameFromDate(String prefix, Date date) {
        return "bookmarks-"
                + prefix
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(date);
    }

    public String createExportNameFromDate(Date date) {
        return createExportNameFromDate("", date);
    }

    public interface UIComponent {
        Context getContext();

        void startActivityForResult(Intent intent, int requestCode);
    }

    public void downloadToContentUri(Context context, Uri uri) throws ExportFailedException {
        try {
            OutputStream writer = context.getContentResolver()
                    .openOutputStream(uri);

            // openOutputStream can return null rather than throw, so that case is reported as a
            // write failure too.
            if (writer == null) {
                throw new ExportFailedException("Cannot open Uri: " + uri, ExportFailedException.Category.failedToWriteFile);
            }
            // The stream is opened before downloading, so a bad Uri fails before any network work;
            // finally closes it even when fetchExport throws.
            try {
                byte[] data = fetchExport(context);
                writer.write(data);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            throw new ExportFailedException("Cannot write url: " + uri, e, ExportFailedException.Category.failedToWriteFile);
        }
    }

    public void downloadToFile(Context context, File file) throws ExportFailedException {
        File directory = file.getParentFile();

        // A file with no parent has no directory that could be created, so it is rejected before
        // anything is downloaded.
        if (directory == null) {
            throw new ExportFailedException("There is no parent for " + file + ". Is this placed on root directory?", ExportFailedException.Category.failedToWriteFile);
        }

        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw new ExportFailedException("Cannot make directory: " + directory, ExportFailedException.Category.failedToWriteFile);
            }
        }

        try {
            // Opening the file first creates or truncates it before the download starts.
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] bytes = fetchExport(context);
                output.write(bytes);
            } finally {
                output.close();
            }
        } catch (IOException e) {
            throw new ExportFailedException("Cannot write file: " + file, e, ExportFailedException.Category.failedToWriteFile);
        }
    }

    public byte[] fetchExport(Context context) throws ExportFailedException {
        RemoteConnection connection = new RemoteConnection();
        try {
            connection.setup(context, true);
            ByteBuffer result = connection.exportBookmarks();

            // array() hands back the buffer's entire backing array, ignoring position and limit.
            return result.array();
        } catch (AuthException e) {
            throw new ExportFailedException(e, ExportFailedException.Category.unAuthorized);
        } catch (IOException e) {
            throw new ExportFailedException(e, ExportFailedException.Category.failedToDownload);
        } catch (RuntimeException e) {
            throw new ExportFailedException(e, ExportFailedException.Category.failedToDownload);
        } finally {
            // shutdown runs on success and on each failure path.
            connection.shutdown();
        }
    }

    public void requestDocumentProviderToCreateDocument(UIComponent component, int requestCode, String name) {
        // ACTION_CREATE_DOCUMENT exists only from KitKat; older versions return without starting
        // anything, so no result arrives for requestCode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType("text/html")
                .putExtra(Intent.EXTRA_TITLE, name);

        try {
            component.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            AsyncToast.make(component.getContext(), "No Document is found")
                    .showAsLong();
        }
    }

    public void shareBackupFile(UIComponent component, int requestCode, File file) {
        // getUriForFile throws unless the authority names a FileProvider of the app and the file
        // lies in a directory that provider exposes.
        Uri uri = FileProvider.getUriForFile(
                component.getContext(),
                "com.brarilin.gbookmark.fileprovider",
                file);

        String type = component.getContext()
                .getContentResolver()
                .getType(uri);

        // The read grant lets the receiving app open the content Uri without needing storage
        // permission.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(type)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            component.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            AsyncToast.make(component.getContext(), "App is not found")
                    .showAsLong();
        }
    }
}
