/*
 * Contract for an HTTP client that keeps cookies across calls and returns Response objects whose
 * body type depends on the request method called; a ResponseHandler turns one body type into
 * another.
 */
package com.brarilin.gbookmark.network.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

public interface HttpClient {
    CookieList getCookie();

    <T> Response<T> request(Request request, ResponseHandler<InputStream, T> streamHandler) throws IOException;

    Response<ByteBuffer> requestByteBuffer(Request request) throws IOException;

    // reads the whole body into memory
    Response<String> requestString(Request request) throws IOException;

    void setCookie(CookieList cookieList);

    void setDefaultHeader(Map<String, String> headers);

    interface ResponseHandler<A, B> {
        Response<B> handle(Response<A> response) throws IOException;
    }
}
