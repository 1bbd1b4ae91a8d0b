/*
 * Holds the provider's base content URI and a UriMatcher that maps paths under its authority to
 * integer codes for folder, bookmark, suggestion and favicon requests. Callers match an incoming
 * Uri against uriMatcher and branch on the returned code.
 */
package com.brarilin.gbookmark.store;

import android.content.UriMatcher;
import android.net.Uri;

public class GBookmarkProvider {
    /**
     * The trailing slash lets callers append a path directly, as getFolderStack does with "fs/"
     * plus an encoded url.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.brarilin.gbookmark.provider.gbookmarkprovider/");

    public static final UriMatcher uriMatcher;

    public static final int FS_INDEX = 1;
    public static final int FS_SPECIFIC = 2;

    public static final int BOOKMARK_ALL = 4;
    public static final int BOOKMARK_ALL_OP = 5;
    public static final int BOOKMARK_UNLABEL = 6;
    public static final int BOOKMARK_UNLABEL_OP = 7;

    public static final int SUGGEST = 8;
    public static final int FAVICON = 9;



    static {

        // URIs with neither authority nor path (mailto:, javascript:) match nothing, like links.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.brarilin.gbookmark.provider.gbookmarkprovider",
            "fs/", FS_INDEX);
        // "*" matches exactly one segment, so a folder url containing '/' must be encoded to
        // match.
        uriMatcher.addURI("com.brarilin.gbookmark.provider.gbookmarkprovider",
            "fs/*", FS_SPECIFIC);

        uriMatcher.addURI("com.brarilin.gbookmark.provider.gbookmarkprovider",
            "bookmarks/all", BOOKMARK_ALL);
        // "#" matches only digits, so "bookmarks/all/12" gives BOOKMARK_ALL_OP while
        // "bookmarks/all/x" gives NO_MATCH.
        uriMatcher.addURI("com.brarilin.gbookmark.provider.gbookmarkprovider",
            "bookmarks/all/#", BOOKMARK_ALL_OP);
        uriMatcher
            .addURI("com.brarilin.gbookmark.provider.gbookmarkprovider",
                "bookmarks/unlabel", BOOKMARK_UNLABEL);
        uriMatcher
            .addURI("com.brarilin.gbookmark.provider.gbookmarkprovider",
                "bookmarks/unlabel/#", BOOKMARK_UNLABEL_OP);

        uriMatcher.addURI("com.brarilin.gbookmark.provider.gbookmarkprovider",
                "suggest/", SUGGEST);
        // Both suggest forms return the same code, so a handler must read the path itself to tell
        // whether a query segment is present.
        uriMatcher.addURI("com.brarilin.gbookmark.provider.gbookmarkprovider",
                "suggest/*", SUGGEST);


        uriMatcher.addURI("com.brarilin.gbookmark.provider.gbookmarkprovider",
                "favicon", FAVICON);
    }

}
