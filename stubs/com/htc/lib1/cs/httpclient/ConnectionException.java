/*
 * Stand-in for the account library's error of a request that could not reach the server.
 */
package com.htc.lib1.cs.httpclient;

public class ConnectionException extends Exception {
    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
