/*
 * Converts path-only URIs, which have no host, into provider content URIs under
 * GBookmarkProvider.CONTENT_URI. URIs that have a host, and null, are returned unchanged.
 */
package com.brarilin.gbookmark.activity.navigator.model;

import android.net.Uri;

import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.store.GBookmarkProvider;

public class LegacyUriParser {

    public static Uri parse(Uri uri) {
        if (uri != null && uri.getHost() == null) {
            ErrorReporter.debug_log(LegacyUriParser.class, "legacy parser: " + uri.toString());
            uri = parsePath(uri.getPath());
        }
        return uri;
    }
    
    private static Uri parsePath(String path) {
        // A leading slash is dropped first, so "/label/a" reads as "label/a". The path "/" then
        // gives a single empty element and takes the root branch.
        String[] split = path.replaceFirst("^/", "").split("/");
        Uri uri;
        
        if (!split[0].isEmpty()) {
            String command = split[0];
            if ("label".equals(command)) {
                // "label/a" maps to the "fs/a" route. Only split[1] is used, so "label/a/b" keeps
                // just "a", and a bare "label" throws ArrayIndexOutOfBoundsException.
                uri = Uri.withAppendedPath(GBookmarkProvider.CONTENT_URI, "fs/" + split[1]);
            } else if ("special".equals(command)) {
                // "special/unlabeled" and "special/all" map to the two fixed bookmark lists. Any
                // other name throws.
                if ("unlabeled".equals(split[1])) {
                    uri = Uri.withAppendedPath(GBookmarkProvider.CONTENT_URI, "bookmarks/unlabel");
                } else if ("all".equals(split[1])) {
                    uri = Uri.withAppendedPath(GBookmarkProvider.CONTENT_URI, "bookmarks/all");
                } else {
                    throw new IllegalArgumentException("unknown content path: " + path);
                }
            } else {
                // An unknown first element, e.g. "foo/x", throws and is not passed through.
                throw new IllegalArgumentException("unknown content path: " + path);
            }
        } else {
            // root path "/"
            uri = Uri.withAppendedPath(GBookmarkProvider.CONTENT_URI, "fs/");
        }
        
        return uri;
    }
}
