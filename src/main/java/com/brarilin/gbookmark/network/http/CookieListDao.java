/*
 * Converts cookies between three forms: a raw cookie string fetched from a CookieManager, the JSON
 * array inside CookieList, and java.net HttpCookie objects. Each JSON object holds name and value
 * plus lowercase domain, path and secure keys from Attribute, so toCookieList output can be fed
 * back to toHttpCookie. Every JSONException is rethrown unchecked.
 */
package com.brarilin.gbookmark.network.http;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CookieListDao {
    public static JSONArray getAll(final CookieManager cookieManager,
                                   final String host,
                                   final String path) {
        final URI uri = URI.create("https://" + host + "/").resolve(path);
        final String cookie = cookieManager.getCookie(uri.toString());
        // A null or empty cookie string gives an empty array rather than one bogus entry.
        if (cookie == null || cookie.equals("")) return new JSONArray();

        final JSONArray jsonArray = new JSONArray();
        try {
            for (final String keyValue : cookie.split(";")) {
                // split only at the first '=' so values containing '=' stay whole
                final String[] split = keyValue.split("=", 2);
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", split[0]);
                jsonObject.put("value", split[1]);
                // The cookie string carries only name=value pairs, so domain and path come from
                // the arguments and each cookie is marked secure, matching the https URL it was
                // read from.
                jsonObject.put(Attribute.domain.getKey(), host);
                jsonObject.put(Attribute.path.getKey(), path);
                jsonObject.put(Attribute.secure.getKey(), true);
                jsonArray.put(jsonObject);
            }
            return jsonArray;
        } catch (final JSONException e) {
            throw new RuntimeException("failed to parse cookie", e);
        }
    }

    /**
     * Returns null when the key is absent or not a boolean, so toHttpCookie leaves that attribute
     * unset.
     */
    private static Boolean getBoolean(final JSONObject jsonObject,
                                      final Attribute attribute) {
        try {
            return jsonObject.getBoolean(attribute.getKey());
        } catch (final JSONException e) {
            return null;
        }
    }

    /**
     * Same null-on-missing lookup as getBoolean, for string attributes.
     */
    private static String getString(final JSONObject jsonObject,
                                    final Attribute attribute) {
        try {
            return jsonObject.getString(attribute.getKey());
        } catch (final JSONException e) {
            return null;
        }
    }

    /**
     * Writes the same keys getAll uses, so the result round-trips through toHttpCookie; getDomain
     * may be null, and org.json put with a null value drops the key, which getString later reads
     * as null.
     */
    static CookieList toCookieList(final List<HttpCookie> httpCookies) {
        try {
            final JSONArray jsonArray = new JSONArray();
            for (final HttpCookie httpCookie : httpCookies) {
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", httpCookie.getName());
                jsonObject.put("value", httpCookie.getValue());
                jsonObject.put(Attribute.domain.getKey(), httpCookie.getDomain());
                jsonObject.put(Attribute.path.getKey(), httpCookie.getPath());
                jsonObject.put(Attribute.secure.getKey(), httpCookie.getSecure());
                jsonArray.put(jsonObject);
            }
            return new CookieList(jsonArray);

        } catch (final JSONException e) {
            throw new RuntimeException("failed to parse cookie", e);
        }

    }

    /**
     * Name and value are required and a missing one throws; domain, path and secure are optional
     * and set only when present.
     */
    static List<HttpCookie> toHttpCookie(final CookieList cookieList) {
        try {
            final List<HttpCookie> httpCookieList = new ArrayList<>(cookieList.jsonArray.length());
            for (int i = 0; i < cookieList.jsonArray.length(); i++) {
                final JSONObject jsonObject = cookieList.jsonArray.getJSONObject(i);
                final HttpCookie httpCookie = new HttpCookie(jsonObject.getString("name"),
                        jsonObject.getString("value"));
                final String domain = getString(jsonObject, Attribute.domain);
                final String path = getString(jsonObject, Attribute.path);
                final Boolean secure = getBoolean(jsonObject, Attribute.secure);
                if (domain != null) httpCookie.setDomain(domain);
                if (path != null) httpCookie.setPath(path);
                if (secure != null) httpCookie.setSecure(secure);

                httpCookieList.add(httpCookie);
            }
            return httpCookieList;
        } catch (final JSONException e) {
            throw new RuntimeException("failed to parse cookie", e);
        }
    }

    /**
     * Cookie attribute names; getKey lowercases them, so max_age maps to max-age, and those
     * lowercase strings are the JSON keys used above.
     */
    public enum Attribute {
        comment("Comment"),
        comment_url("Commenturl"),
        discard("Discard"),
        domain("Domain"),
        expires("Expires"),
        max_age("Max-Age"),
        path("Path"),
        port("Port"),
        secure("Secure"),
        version("Version"),
        ;
        private String key;

        Attribute(final String key) {
            this.key = key;
        }

        public String getKey() {
            return key.toLowerCase();
        }

    }

    /**
     * Supplies the cookie string for a URL; getAll treats null or empty as no cookies.
     */
    public interface CookieManager {
        String getCookie(String url);
    }
}
