/*
 * Holds a response's final URL, status, content type, a body of any type and the response it was
 * redirected from, if any. Instances come only from Builder; replaceBody copies every other field
 * into a new Response so the body can change type.
 */
package com.brarilin.gbookmark.network.http;

import java.util.ArrayList;
import java.util.List;

public class Response<T> {
    public final String currentURL;
    public final int statusCode;
    public final String contentType;
    public final T body;
    public final Response<?> redirectFrom;

    private Response(final Builder<T> builder) {
        this.currentURL = builder.currentURL;
        this.statusCode = builder.statusCode;
        this.contentType = builder.contentType;
        this.body = builder.body;
        this.redirectFrom = builder.redirectFrom;
    }

    /**
     * Recurses through redirectFrom and appends each earlier URL after its predecessors, so the
     * list runs oldest first and leaves out this response's own URL; for A redirecting to B and
     * then C, C returns [A, B].
     */
    public List<String> getRedirectList() {
        if (redirectFrom == null) return new ArrayList<>();
        final List<String> list = redirectFrom.getRedirectList();
        list.add(redirectFrom.currentURL);
        return list;
    }

    public <U> Response<U> replaceBody(U u) {
        return new Builder<>(this, u).build();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + '{' +
                "currentURL=" + currentURL +
                ", statusCode=" + statusCode +
                ", contentType=" + contentType +
                ", redirectFrom=" + getRedirectList() +
                '}';
    }

    public static class Builder<T> {
        String currentURL;
        int statusCode;
        String contentType;
        T body;
        Response<?> redirectFrom;

        /**
         * A fresh builder starts with empty URL, status 200, empty content type, no body and no
         * redirect.
         */
        public Builder() {
            this.currentURL = "";
            this.statusCode = 200;
            this.contentType = "";
        }

        Builder(final Response<?> response, T body) {
            this.currentURL = response.currentURL;
            this.statusCode = response.statusCode;
            this.contentType = response.contentType;
            this.body = body;
            this.redirectFrom = response.redirectFrom;
        }

        public Response<T> build() {
            return new Response<>(this);
        }

        public Builder<T> setContentType(final String contentType) {
            // Null becomes an empty string so contentType is never null after this setter; setURL
            // does the same.
            this.contentType = contentType == null ? "" : contentType;
            return this;
        }

        public Builder<T> setRedirectFrom(final Response<?> redirectFrom) {
            this.redirectFrom = redirectFrom;
            return this;
        }

        public Builder<T> setStatusCode(final int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder<T> setURL(final String url) {
            this.currentURL = url == null ? "" : url;
            return this;
        }
    }
}
