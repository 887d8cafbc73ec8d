/*
 * Stand-in for the account library's HTTP client (outside library): posts a request's JSON with
 * the client's properties as headers, reads the reply with the request's reader, or the error reply
 * with its error reader; each request runs on a background thread and its future gives the result.
 */
package com.htc.lib1.cs.httpclient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.htc.lib1.cs.CallbackFutureTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class HttpClient {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private final Context mContext;
    private final HttpConnection.HttpErrorStreamReader mErrorReader;
    private final Map<String, String> mProperties;

    public HttpClient(Context context, HttpConnection.HttpErrorStreamReader errorReader, Map<String, String> properties) {
        mContext = context;
        mErrorReader = errorReader;
        mProperties = properties;
    }

    public <T> HttpRequest.Builder<T> getRequestBuilder(URL url, JsonInputStreamReader<T> reader) {
        return new HttpRequest.Builder<>(url, reader, mErrorReader);
    }

    public static class HttpRequest<T> {
        final URL mUrl;
        final JsonInputStreamReader<T> mReader;
        final HttpConnection.HttpErrorStreamReader mErrorReader;
        final JsonOutputStreamWriter mWriter;

        HttpRequest(Builder<T> builder) {
            mUrl = builder.mUrl;
            mReader = builder.mReader;
            mErrorReader = builder.mErrorReader;
            mWriter = builder.mWriter;
        }

        public static class Builder<T> {
            private final URL mUrl;
            private final JsonInputStreamReader<T> mReader;
            private HttpConnection.HttpErrorStreamReader mErrorReader;
            private JsonOutputStreamWriter mWriter;

            Builder(URL url, JsonInputStreamReader<T> reader, HttpConnection.HttpErrorStreamReader errorReader) {
                mUrl = url;
                mReader = reader;
                mErrorReader = errorReader;
            }

            public Builder<T> setErrorReader(HttpConnection.HttpErrorStreamReader errorReader) {
                mErrorReader = errorReader;
                return this;
            }

            public Builder<T> setDataWriter(JsonOutputStreamWriter writer) {
                mWriter = writer;
                return this;
            }

            public HttpRequest<T> build() {
                return new HttpRequest<>(this);
            }
        }
    }

    /** A request under way; getResult waits for its reply. */
    public static class HttpRequestFuture<T> extends CallbackFutureTask<T> {
        HttpRequestFuture(Callable<T> callable, Callback<T> callback, Handler handler) {
            super(callable, callback, handler);
        }

        public T getResult(long timeout, TimeUnit unit)
                throws HttpException, IOException, ConnectionException, ConnectivityException, InterruptedException {
            try {
                return get(timeout, unit);
            } catch (TimeoutException e) {
                throw new ConnectionException(e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof HttpException) throw (HttpException) cause;
                if (cause instanceof ConnectivityException) throw (ConnectivityException) cause;
                if (cause instanceof ConnectionException) throw (ConnectionException) cause;
                if (cause instanceof IOException) throw (IOException) cause;
                throw new IOException(cause);
            }
        }
    }

    public <T> HttpRequestFuture<T> post(final HttpRequest<T> request, CallbackFutureTask.Callback<T> callback,
                                         Handler handler) {
        HttpRequestFuture<T> future = new HttpRequestFuture<>(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return execute(request);
            }
        }, callback, handler);
        sExecutor.execute(future);
        return future;
    }

    private <T> T execute(HttpRequest<T> request) throws Exception {
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new ConnectivityException("No network");
        }
        HttpURLConnection conn;
        int status;
        try {
            conn = (HttpURLConnection) request.mUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            for (Map.Entry<String, String> property : mProperties.entrySet()) {
                conn.setRequestProperty(property.getKey(), property.getValue());
            }
            if (request.mWriter != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    request.mWriter.writeTo(out);
                }
            }
            status = conn.getResponseCode();
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
        try {
            if (status >= 400) {
                throw request.mErrorReader.readFrom(status, conn.getHeaderFields(),
                        new BufferedInputStream(conn.getErrorStream()));
            }
            try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream())) {
                return request.mReader.readFrom(status, conn.getHeaderFields(), in);
            }
        } finally {
            conn.disconnect();
        }
    }
}
