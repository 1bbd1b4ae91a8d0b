/*
 * Immutable HTTP result holding a status, MIME type and typed body. setBody returns a copy with a
 * new body type and leaves this one unchanged.
 */
package com.brarilin.gbookmark.store.favicon;

public class WebResponse<T> {
    public final int statusCode;
    public final String mimeType;
    public final T body;

    public WebResponse(int statusCode, String mimeType, T body) {
        this.statusCode = statusCode;
        this.mimeType = mimeType;
        this.body = body;
    }

    public <U> WebResponse<U> setBody(U body) {
        return new WebResponse<>(statusCode, mimeType, body);
    }
}
