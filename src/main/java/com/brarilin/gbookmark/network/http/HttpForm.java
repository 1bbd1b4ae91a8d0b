/*
 * Collects form fields and turns a post form into a Request; put returns the form so fields can be
 * chained.
 */
package com.brarilin.gbookmark.network.http;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class HttpForm {
    private static final Pattern TAG_PATTERN = Pattern.compile("</*(input|form)([^>]+)");
    public final Map<String, String> params = new HashMap<>();
    public final String id;
    public final Method method;
    public final String action;

    public HttpForm(String method, String action) {
        this.id = "";
        // valueOf needs the exact lowercase enum name, such as post, otherwise it throws
        // IllegalArgumentException.
        this.method = Method.valueOf(method);
        this.action = action;
    }

    public HttpForm put(String key, String value) {
        this.params.put(key, value);
        return this;
    }

    public Request toPostRequest() {
        switch (method) {
            // Only post forms convert; get and head forms fall through to the exception.
            case post: return Request.createPost(action, params);
        }
        throw new RuntimeException("unknown method: { id:" + id + ", method: " + method + ", action: " + action
                + "}");
    }
}
