/*
 * A bodiless request whose method is GET.
 */
package com.htc.store.sdk.utils.http;

public class HttpGet extends Http {
    public HttpGet(String url) {
        super(url, "GET");
    }
}
