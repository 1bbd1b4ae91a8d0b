/*
 * Builds HttpClient instances by type, defaulting to the OkHttp one; the throw after the switch
 * covers enum values without a case.
 */
package com.brarilin.gbookmark.network.http;

public class HttpClientFactory {
    public static HttpClient createHttpClient() {
        return createHttpClient(Type.OK_HTTP_3);
    }

    public static HttpClient createHttpClient(Type type) {
        switch (type) {
            case OK_HTTP_3:
                return new HttpClientOkHttp();
        }
        throw new RuntimeException("unexpected type: " + type);
    }

    public enum Type {
        OK_HTTP_3,
    }
}
