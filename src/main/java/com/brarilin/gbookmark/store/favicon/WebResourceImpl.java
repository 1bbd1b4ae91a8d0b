/*
 * Implements WebResource over the app's HttpClient. Every request carries default headers and,
 * when asked for, the saved login cookie. GET hands the live response to the caller's handler and
 * returns the handler's result. HEAD keeps only the status and the MIME type.
 */
package com.brarilin.gbookmark.store.favicon;

import android.content.Context;

import com.brarilin.gbookmark.config.AuthConfigManager;
import com.brarilin.gbookmark.network.http.CookieList;
import com.brarilin.gbookmark.network.http.HttpClient;
import com.brarilin.gbookmark.network.http.HttpClientFactory;
import com.brarilin.gbookmark.network.http.Request;
import com.brarilin.gbookmark.network.http.Response;
import com.brarilin.gbookmark.network.web.GoogleBookmark;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 認証付きウェブリソースへのアクセス
 *
 */
public class WebResourceImpl implements WebResource {
    private final HttpClient http;

    public WebResourceImpl() {
        http = HttpClientFactory.createHttpClient();
    }

    /**
     * The constructor creates the client, and setup then configures that same instance and returns
     * it.
     */
    public static WebResourceImpl create(Context context, boolean withCookie) {
        return (new WebResourceImpl()).setup(context, withCookie);
    }

    private WebResourceImpl setup(Context context, boolean withCookie) {
        http.setDefaultHeader(GoogleBookmark.DEFAULT_HEADERS);
        // Without a cookie, the client carries only the default headers.
        if (!withCookie) { return this; }
        try {
            // The stored cookie is a JSON array. If it does not parse, the client is left without
            // a cookie.
            String cookie = AuthConfigManager.load(context).getCookie();
            http.setCookie(new CookieList(new JSONArray(cookie)));
        } catch (JSONException e) {
            // 例外メッセージにcookieの内容が含まれるため出力しない
        }
        return this;
    }

    @Override
    public <V> WebResponse<V> get(final String url, final WebResponseHandler<V> handler) throws IOException {
        // The handler sees the content type with its parameters cut off at ';'.
        Request req = Request.createGet(url);
        // The handler runs inside the request callback, while the body stream is still available.
        // Its WebResponse replaces the HTTP body and is taken back out.
        Response<WebResponse<V>> resp = http.request(req, response ->
                response.replaceBody(handler.handleResponse(
                        new WebResponse<>(response.statusCode,
                        response.contentType.split(";")[0].trim(),
                        response.body))));
        // resp.body is the handler's WebResponse, which replaceBody put in place of the stream.
        return resp.body;
    }

    @Override
    public WebResponse<Void> head(final String url) throws IOException {
        Request req = Request.createHead(url);
        Response response = http.requestByteBuffer(req);
        // As in get, "text/html; charset=UTF-8" becomes "text/html", which findFromHtml compares
        // exactly.
        return new WebResponse<>(response.statusCode, response.contentType.split(";")[0].trim(), null);
    }
}
