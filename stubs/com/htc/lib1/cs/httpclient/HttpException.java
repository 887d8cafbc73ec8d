/*
 * Stand-in for the account library's HTTP error (outside library): a reply with an error status.
 */
package com.htc.lib1.cs.httpclient;

public class HttpException extends Exception {

    private final int mStatusCode;

    public HttpException(int statusCode, String message) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
