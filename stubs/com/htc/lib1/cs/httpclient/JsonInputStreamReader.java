/*
 * Stand-in for the account library's JSON reply reader (outside library): reads the reply into
 * the type an anonymous subclass names, with Gson.
 */
package com.htc.lib1.cs.httpclient;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class JsonInputStreamReader<T> {

    public T readFrom(int httpStatus, Map<String, List<String>> headers, BufferedInputStream stream) throws IOException {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            return new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), type);
        } catch (RuntimeException e) {
            throw new IOException("Unreadable reply", e);
        }
    }
}
