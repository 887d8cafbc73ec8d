/*
 * Stand-in for the account library's reader of a JSON object reply (outside library).
 */
package com.htc.lib1.cs.httpclient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectInputStreamReader {

    public JSONObject readFrom(int httpStatus, Map<String, List<String>> headers, BufferedInputStream stream)
            throws IOException, JSONException {
        return new JSONObject(readText(stream));
    }

    /** The stream's text; the stream is then reset, so that another reader of it gets the text too. */
    static String readText(BufferedInputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        stream.mark(Integer.MAX_VALUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        stream.reset();
        return out.toString("UTF-8");
    }
}
