/*
 * Implements HttpClient on OkHttp with 5-second connect, read and write timeouts and a java.net
 * CookieManager that accepts all cookies and is shared by the OkHttp cookie jar, getCookie and
 * setCookie. Each request goes through requestNative: the Request becomes an OkHttp request with
 * the default headers, the call runs synchronously, status, URL, content type and redirect chain
 * are copied into a Response, and a handler turns the body into a stream, bytes or string before
 * the body is closed.
 */
package com.brarilin.gbookmark.network.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

public class HttpClientOkHttp implements HttpClient {
    private final CookieManager cookieManager;
    private final OkHttpClient okhttpClient;
    private Map<String, String> headers;

    public HttpClientOkHttp() {
        cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        final JavaNetCookieJar cookieJar = new JavaNetCookieJar(cookieManager);
        okhttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .cookieJar(cookieJar)
                .build();
    }

    /**
     * Recurses over priorResponse so redirectFrom chains back to the first request, ending in
     * null; the body is attached later with replaceBody.
     */
    private Response<?> buildEmptyResponse(final okhttp3.Response okhttpResponse) {
        if (okhttpResponse == null) return null;
        return new Response.Builder<>()
                .setStatusCode(okhttpResponse.code())
                .setURL(okhttpResponse.request().url().toString())
                .setContentType(okhttpResponse.header("Content-Type"))
                .setRedirectFrom(buildEmptyResponse(okhttpResponse.priorResponse()))
                .build();
    }

    private okhttp3.Request createOkHttp3Request(final Request request) {
        final okhttp3.Request.Builder okHttpBuilder = new okhttp3.Request.Builder().url(request.url);
        // Headers.of builds the whole header set from the default map; with no map set, no extra
        // headers are added.
        if (headers != null) okHttpBuilder.headers(okhttp3.Headers.of(headers));
        switch (request.method) {
            case get:
                return okHttpBuilder.get().build();
            case head:
                return okHttpBuilder.head().build();
            case post:
                // Post params are sent form-encoded; get and head ignore params.
                final FormBody.Builder formBuilder = new FormBody.Builder();
                for (Map.Entry<String, String> entry : request.params.entrySet()) {
                    formBuilder.add(entry.getKey(), entry.getValue());
                }
                return okHttpBuilder.post(formBuilder.build()).build();
        }
        // Reached for any Method value without a case above.
        throw new IllegalArgumentException("unexpected method: " + request);
    }

    private <T> Response<T> requestNative(final Request request,
                                          final ResponseHandler<ResponseBody, T> handler) throws IOException {
        final okhttp3.Request okRequest = createOkHttp3Request(request);
        final okhttp3.Response okResponse = okhttpClient.newCall(okRequest).execute();
        final Response<ResponseBody> originalResponse = buildEmptyResponse(okResponse)
                .replaceBody(okResponse.body());
        try {
            // The body is closed once the handler returns, so a handler must finish reading it,
            // including a stream it was given, before returning.
            return handler.handle(originalResponse);
        } finally {
            if (originalResponse.body != null) originalResponse.body.close();
        }
    }

    @Override
    public CookieList getCookie() {
        return CookieListDao.toCookieList(cookieManager.getCookieStore().getCookies());
    }

    @Override
    public <T> Response<T> request(final Request request, final ResponseHandler<InputStream, T> streamHandler) throws IOException {
        return requestNative(request, response -> {
            // A null body is passed on as null without calling streamHandler.
            if (response.body == null) return response.replaceBody(null);
            return streamHandler.handle(response.replaceBody(response.body.byteStream()));
        });
    }

    @Override
    public Response<ByteBuffer> requestByteBuffer(final Request request) throws IOException {
        return requestNative(request, response -> {
            // A missing body becomes a zero-length buffer instead of null.
            final ByteBuffer body = response.body == null
                    ? ByteBuffer.allocate(0) : ByteBuffer.wrap(response.body.bytes());
            return response.replaceBody(body);
        });
    }

    @Override
    public Response<String> requestString(final Request request) throws IOException {
        return requestNative(request, response -> {
            // A missing body becomes an empty string.
            final String body = response.body == null
                    ? "" : response.body.string();
            return response.replaceBody(body);
        });
    }

    @Override
    public void setCookie(final CookieList cookieList) {
        for (final HttpCookie httpCookie : CookieListDao.toHttpCookie(cookieList)) {
            // CookieStore.add accepts a null URI, so the cookie is stored under its own attributes
            // rather than a request URI.
            cookieManager.getCookieStore().add(null, httpCookie);
        }
    }

    @Override
    public void setDefaultHeader(Map<String, String> headers) {
        // Stores the map reference, read again on every later request, so later edits to that map
        // take effect.
        this.headers = headers;
    }
}
