/*
 * Immutable HTTP request description built through three factories: get and head carry no params,
 * post carries form params. Method and URL must be non-null.
 */
package com.brarilin.gbookmark.network.http;

import java.util.Collections;
import java.util.Map;

public class Request {
    public final Method method;
    public final String url;
    public final Map<String, String> params;

    private Request(final Method method,
                    final String url) {
        this(method, url, null);
    }

    private Request(final Method method,
                    final String url,
                    final Map<String, String> params) {
        this.method = method;
        this.url = url;
        // params is never null: absent params become an empty map and given ones are wrapped
        // read-only, so edits to the caller's original map still show through.
        this.params = params == null ? Collections.emptyMap() : Collections.unmodifiableMap(params);
        // Checked after assignment so a null method or URL fails at construction.
        validate();
    }

    public static Request createGet(final String url) {
        return new Request(Method.get, url);
    }

    public static Request createHead(final String url) {
        return new Request(Method.head, url);
    }

    public static Request createPost(final String url,
                                     final Map<String, String> params) {
        return new Request(Method.post, url, params);
    }

    private void validate() {
        if (this.method == null) throw new NullPointerException("method should not be null");
        if (this.url == null) throw new NullPointerException("url should not be null");
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + '{' +
                "method=" + method +
                ", url=" + url +
                ", params=" + params +
                '}';
    }
}
