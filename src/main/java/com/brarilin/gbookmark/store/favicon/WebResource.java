/*
 * Abstracts GET and HEAD access to web pages. Each GET passes the raw response stream to a
 * handler, and whatever typed body the handler builds is returned to the caller. The shared
 * handlers read the body as text, read it as text only for text/html, or save it to a file.
 */
package com.brarilin.gbookmark.store.favicon;

import com.brarilin.gbookmark.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 認証付きウェブリソースへのアクセス
 *
 */
public interface WebResource {
    interface WebResponseHandler<V> {
        public WebResponse<V> handleResponse(WebResponse<InputStream> response) throws IOException;
    }

    <V> WebResponse<V> get(String url, WebResponseHandler<V> handler) throws IOException;
    WebResponse<Void> head(String url) throws IOException;


    /* 1. 汎用handler */
    public static final WebResponseHandler<String> toString = response -> {
        if (response.body != null) {
            return response.setBody(IOUtils.toString(response.body, null));
        }
        return response.setBody(null);
    };

    /* 2. HTML handler */
    public static final WebResponseHandler<String> toHtmlString = response -> {
        if (response.body != null) {
            if ("text/html".equals(response.mimeType)) {
                return response.setBody(
                        IOUtils.toString(response.body, null));
            }
            // A non-HTML body is closed unread, so the stream is released and the result body is
            // null.
            IOUtils.closeQuietly(response.body);
        }
        return response.setBody(null);
    };

    /* 3. download handler (faviconURL -> localCachePath) */
    public static class SaveTo implements WebResponseHandler<File> {
        final File target;

        public SaveTo(File target) {
            super();
            this.target = target;
        }

        @Override
        public WebResponse<File> handleResponse(WebResponse<InputStream> response) throws IOException {
            if (response.body != null) {
                try {
                    if (response.statusCode == 200) {
                        BufferedInputStream body = new BufferedInputStream(response.body);
                        // Parent directories are created first because the cache path may be
                        // several levels deep. A non-200 response writes nothing but still returns
                        // target, so callers check whether the file exists.
                        target.getParentFile().mkdirs();
                        IOUtils.copy(body, target);
                    }
                } finally {
                    // The stream is closed whether it was copied, skipped for a non-200 status, or
                    // failed mid-copy.
                    IOUtils.closeQuietly(response.body);
                }
            }
            return response.setBody(target);
        }
    }

}
