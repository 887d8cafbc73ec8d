/*
 * Stand-in for the account library's error of a request made without a network.
 */
package com.htc.lib1.cs.httpclient;

public class ConnectivityException extends Exception {
    public ConnectivityException(String message) {
        super(message);
    }
}
