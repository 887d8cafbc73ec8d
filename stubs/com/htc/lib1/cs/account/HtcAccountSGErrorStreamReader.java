/*
 * Stand-in for the account library's general error reader (outside library): the error reply's
 * "message" (or its text) as an HttpException of its status.
 */
package com.htc.lib1.cs.account;

import com.htc.lib1.cs.httpclient.HttpConnection;
import com.htc.lib1.cs.httpclient.HttpException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HtcAccountSGErrorStreamReader implements HttpConnection.HttpErrorStreamReader {

    @Override
    public HttpException readFrom(int httpStatus, Map<String, List<String>> httpResponseHeader,
                                  BufferedInputStream errorStream) {
        String text = "";
        try {
            if (errorStream != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = errorStream.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                text = out.toString("UTF-8");
            }
            return new HttpException(httpStatus, new JSONObject(text).optString("message", text));
        } catch (IOException | JSONException e) {
            return new HttpException(httpStatus, text);
        }
    }
}
