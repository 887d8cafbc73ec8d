/*
 * Base of the HTTP requests. Subclasses fix the method and may supply a body through getBody.
 * After chaining setHeader and the timeouts, execute opens an HttpURLConnection, applies them, and
 * writes the body as UTF-8 when there is one. It then reads the whole reply as text and
 * disconnects. getResponseBody holds that text only after execute has returned.
 */
package com.htc.store.sdk.utils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request: headers and timeouts are set first, execute() sends it and answers the status;
 * the body of the reply (or of the error) is read as text.
 */
public abstract class Http {

    private final String mUrl;
    private final String mMethod;
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    /**
     * Left at 0 unless set, which HttpURLConnection treats as no timeout.
     */
    private int mConnectionTimeout;
    private int mReadTimeout;
    /**
     * null until execute has read a reply; overwritten by each execute.
     */
    private String mResponseBody;

    private static final StreamConverter TEXT = new StreamConverter() {
        @Override
        public String convert(InputStream is) throws IOException {
            if (is == null) {
                return "";
            }
            // try-with-resources closes the stream even when reading fails.
            try (InputStream in = is) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // The reply is decoded as UTF-8, whatever charset the server declares.
                return out.toString("UTF-8");
            }
        }
    };

    protected Http(String url, String method) {
        mUrl = url;
        mMethod = method;
    }

    public Http setHeader(String name, String value) {
        mHeaders.put(name, value);
        return this;
    }

    public Http setConnectionTimeout(int millis) {
        mConnectionTimeout = millis;
        return this;
    }

    public Http setReadTimeout(int millis) {
        mReadTimeout = millis;
        return this;
    }

    /** The request's body, or null without one. */
    protected String getBody() {
        return null;
    }

    public int execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            conn.setRequestMethod(mMethod);
            conn.setConnectTimeout(mConnectionTimeout);
            conn.setReadTimeout(mReadTimeout);
            // Headers go out in the order first set; setting the same name again keeps its place
            // with the new value.
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            String body = getBody();
            if (body != null) {
                // setDoOutput must come before getOutputStream. Requests whose getBody is null,
                // such as GET, send no body.
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if needed and reads the status line.
            int status = conn.getResponseCode();
            // For statuses of 400 and above, the body comes from the error stream, because the
            // input stream would throw. A null error stream reads as an empty string.
            mResponseBody = TEXT.convert(status < 400 ? conn.getInputStream() : conn.getErrorStream());
            return status;
        } finally {
            // Runs on success and on failure, so each execute uses and releases its own
            // connection.
            conn.disconnect();
        }
    }

    public String getResponseBody() {
        return mResponseBody;
    }
}
