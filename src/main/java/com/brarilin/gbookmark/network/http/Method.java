/*
 * HTTP methods a Request can carry, named in lowercase.
 */
package com.brarilin.gbookmark.network.http;

public enum Method {
    get,
    post,
    head,
}
