/*
 * Builds the HTTP Request objects for the Google Bookmarks classic web endpoints. Listing
 * bookmarks is a GET. Deleting and creating or updating an entry are form POSTs to the same mark
 * URL. Delete and update both need a signature and throw before any request is built when it is
 * null; the query needs none. DEFAULT_HEADERS is a shared static map filled once at class load,
 * and the builders here do not apply it themselves.
 */
package com.brarilin.gbookmark.network.web;

import com.brarilin.gbookmark.network.http.HttpForm;
import com.brarilin.gbookmark.network.http.Request;

import java.util.HashMap;

/**
 * GoogleBookmark provides constructors of building HTTP requests
 */
public class GoogleBookmark {

    /**
     * One mutable public map shared by every caller, so a change made anywhere is seen everywhere.
     */
    public static final HashMap<String, String> DEFAULT_HEADERS = new HashMap<String, String>();

    static {
        // define default headers
        DEFAULT_HEADERS.put("User-Agent",
                "Mozilla/5.0 AppleWebKit/534.10 Chrome/8.0.552.215 Safari/534.10");
        DEFAULT_HEADERS.put("Accept", "application/xml,application/xhtml+xml,text/html;");
        DEFAULT_HEADERS.put("Accept-Charset", "utf-8");
    }

    /**
     * CLASSIC_BUILDER creates request of google classic version
     */
    public static class CLASSIC_BUILDER {

        public static Request deleteBookmark(final String dlq, final String signature) {
            // Checking first means a missing signature throws IllegalArgumentException instead of
            // producing a post without sig; dlq is not checked.
            if (signature == null)
                throw new IllegalArgumentException("google bookmark delete failed: signature is null");

            return new HttpForm("post", "https://www.google.com/bookmarks/mark")
                    .put("sig", signature)
                    .put("dlq", dlq)
                    .toPostRequest();
        }

        public static Request queryBookmarks(final String output, final int num, final String sort) {
            StringBuilder url = new StringBuilder("https://www.google.com/bookmarks/?output=");

            // A null output falls back to "xml"; any other value is appended as given, without
            // escaping.
            url.append( (output == null) ? "xml" : output );

            // A num of zero or below leaves the parameter out. Example: output null, num 0, sort
            // "title" gives the query output=xml&sort=title.
            if (num > 0)
                url.append("&num=").append(num);

            // sort is always appended; a null sort becomes the literal text "null" through
            // StringBuilder.
            url.append("&sort=").append(sort);

            return Request.createGet(url.toString());
        }

        public static Request updateBookmark(final String title,
                                             final String url, final String labelDoc,
                                             final String annotation, final String signature) {
            if (signature == null)
                throw new IllegalArgumentException("google bookmark update failed: signature is null");

            // Same endpoint as delete; this form carries bkmk, title, annotation and labels
            // instead of dlq.
            return new HttpForm("post", "https://www.google.com/bookmarks/mark")
                    .put("bkmk", url)
                    .put("title", title)
                    .put("annotation", annotation)
                    .put("labels", labelDoc)
                    .put("sig", signature)
                    .toPostRequest();
        }

    }

}
