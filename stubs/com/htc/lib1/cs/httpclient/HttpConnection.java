/*
 * Stand-in for the account library's HTTP connection types (outside library).
 */
package com.htc.lib1.cs.httpclient;

import java.io.BufferedInputStream;
import java.util.List;
import java.util.Map;

public class HttpConnection {

    /** Turns an error reply into the exception the request fails with. */
    public interface HttpErrorStreamReader {
        HttpException readFrom(int httpStatus, Map<String, List<String>> httpResponseHeader, BufferedInputStream errorStream);
    }
}
