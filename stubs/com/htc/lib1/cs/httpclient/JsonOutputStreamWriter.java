/*
 * Stand-in for the account library's JSON request writer (outside library): the object as JSON,
 * with Gson.
 */
package com.htc.lib1.cs.httpclient;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class JsonOutputStreamWriter {

    private final Object mData;

    public JsonOutputStreamWriter(Object data) {
        mData = data;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(new Gson().toJson(mData).getBytes(StandardCharsets.UTF_8));
    }
}
