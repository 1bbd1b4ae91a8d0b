/*
 * Wraps a JSON array of cookie objects so cookies can be saved as one text line and parsed back;
 * CookieListDao reads and fills the array.
 */
package com.brarilin.gbookmark.network.http;

import org.json.JSONArray;
import org.json.JSONException;

public class CookieList {
    final JSONArray jsonArray;

    public CookieList(final JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public static CookieList parse(final String line) throws JSONException {
        return new CookieList(new JSONArray(line));
    }

    @Override
    public String toString() {
        return jsonArray.toString();
    }
}
