/*
 * Checks the path cookies take from a WebView cookie string, through stored JSON, into
 * HttpClientOkHttp, with a lambda standing in as the CookieManager.
 */
package com.brarilin.gbookmark.network.http;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookieListDaoTest {

    /** The WebView's "a=1; b=2" string becomes stored JSON, then cookies the HTTP client holds for that host. */
    @Test
    public void webViewCookiesReachTheHttpClient() throws Exception {
        // The manager answers only for the exact root URL, so asking for another host yields an
        // empty array. The value "ab=c" shows that only the first "=" separates name from value.
        CookieListDao.CookieManager webView = url -> url.equals("https://www.google.com/") ? "session=ab=c; pref=1" : null;
        assertEquals(0, CookieListDao.getAll(webView, "accounts.google.com", "/").length());
        JSONArray stored = CookieListDao.getAll(webView, "www.google.com", "/");

        HttpClientOkHttp http = new HttpClientOkHttp();
        http.setCookie(CookieList.parse(stored.toString()));
        List<String> held = new ArrayList<>();
        // Each held cookie is flattened to name=value, domain plus path, and the secure flag. Both
        // cookies keep the queried host, path "/" and secure true, in the order the string listed
        // them.
        for (HttpCookie cookie : CookieListDao.toHttpCookie(http.getCookie()))
            held.add(cookie.getName() + "=" + cookie.getValue() + " " + cookie.getDomain() + cookie.getPath() + " " + cookie.getSecure());
        assertEquals(asList("session=ab=c www.google.com/ true", "pref=1 www.google.com/ true"), held);
    }
}
