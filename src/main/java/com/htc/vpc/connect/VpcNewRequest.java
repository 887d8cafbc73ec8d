/*
 * Wraps one Volley JSON request, built at construction as a JSONObject or a JSONArray request, in
 * an anonymous subclass that reads this object's three optional callbacks each time Volley asks
 * for headers, body or content type. Every request carries a fixed User-Agent, and a POST with a
 * body gets a cache key of URL plus body. The JSONObject variant also parses responses itself.
 * Callers set callbacks, then take the request from fire() and queue it, for example through
 * RequestManager.sendRequest.
 */
package com.htc.vpc.connect;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VPC request wraps Request classes in volley for necessary features such as the
 * VPC User-Agent header.
 */
public class VpcNewRequest implements IVpcRequest {
	/**
	 * Sent as User-Agent on every request; a header writer can replace it because it is put into
	 * the map first.
	 */
	private static final String VPC_CUSTOM_HEADER_USER_AGENT = "MVR/1.0.0.3145_043785c1_mvr_3128-generic";

    /**
     * Null unless set; when present it is called on each getHeaders() call with the map already
     * holding User-Agent.
     */
    private IVpcRequest.ICustomHeadersWriter mCustomHeadersWriter;

    /**
     * When set, its bytes replace the superclass body both for sending and for the POST cache key,
     * so it may be called more than once per request.
     */
    private IVpcRequest.ICustomBodyWriter mCustomBodyWriter;
    /**
     * When set, its value replaces the superclass JSON content type.
     */
    private IVpcRequest.IBodyContentTypeSpecifier mBodyContentTypeSpecifier;

    /**
     * The Volley request built by whichever constructor ran; fire() returns it unchanged.
     */
    private Request<?> mRequest;

    /**
     * Defaults the method to GET.
     */
    public VpcNewRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(Request.Method.GET, url, jsonRequest, listener, errorListener);
    }

    public VpcNewRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        mRequest = newJsonObjectRequest(method, url, jsonRequest, listener, errorListener);
    }

	public VpcNewRequest(String url, JSONArray jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		this(Request.Method.GET, url, jsonRequest, listener, errorListener);
	}

    public VpcNewRequest(int method, String url, JSONArray jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        mRequest = newJsonArrayRequest(method, url, jsonRequest, listener, errorListener);
    }

	/**
	 * The anonymous subclass reads the outer fields at call time, so setters called after
	 * construction still take effect if they run before the request is dispatched.
	 */
	private JsonObjectRequest newJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		return new JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// A fresh map on each call: User-Agent goes in first, then the writer may add
				// entries or overwrite any of them, since put replaces existing keys.
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("User-Agent", VPC_CUSTOM_HEADER_USER_AGENT);
				if (mCustomHeadersWriter != null) {
					mCustomHeadersWriter.writeHeaders(headers);
				}

				return headers;
			}

			@Override
			protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
				Response<JSONObject> response;
				try {
					// Decodes with the charset named in the Content-Type header, falling back to
					// utf-8 when none is given.
					String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(
							networkResponse.headers, "utf-8"));

					// an empty body is accepted as an empty JSON object
					JSONObject responseJSON = new JSONObject();
					// TextUtils.isEmpty is true for null or length zero, so only a non-empty body
					// is parsed; text that is not a JSON object throws JSONException.
					if (!TextUtils.isEmpty(jsonString)) {
						JSONObject jsonResponse = new JSONObject(jsonString);
						responseJSON = jsonResponse;
					}

					// The header is copied into the result under the key Retry-After, replacing
					// any body field of that name; a header of 120 with body {} yields
					// {"Retry-After":"120"}.
					String retryAfter = networkResponse.headers.get("Retry-After");
					if (retryAfter != null) {
						responseJSON.put("Retry-After", retryAfter);
					}

					response = Response.success(responseJSON, HttpHeaderParser.parseCacheHeaders(networkResponse));
				} catch (UnsupportedEncodingException e) {
					// Decoding and JSON failures both become a ParseError, which Volley delivers
					// to the error listener instead of the success listener.
					response = Response.error(new ParseError(e));
				} catch (JSONException je) {
					response = Response.error(new ParseError(je));
				}
				return response;
			}

            @Override
            public byte[] getBody() {
                return (mCustomBodyWriter == null) ? super.getBody() : mCustomBodyWriter.writeBody();
            }

            @Override
            public String getBodyContentType() {
                return (mBodyContentTypeSpecifier == null) ? super.getBodyContentType() : mBodyContentTypeSpecifier.getBodyContentType();
            }

            @Override
            public String getCacheKey() {
                byte[] body = getBody();
                // For POST with a non-null body the key is the URL followed by the body decoded
                // with the platform default charset, so URL /items and body {"a":1} give
                // /items{"a":1}; otherwise the superclass key is used.
                if (getMethod() == Method.POST && body != null) {
                    String bodyString = new String(body);
                    return this.getUrl() + bodyString;
                } else {
                    return super.getCacheKey();
                }
            }
        };
	}

    /**
     * Applies the same header, body, content-type and cache-key rules, but parsing stays with
     * JsonArrayRequest, with no empty-body or Retry-After handling here.
     */
    private JsonArrayRequest newJsonArrayRequest(int method, String url, JSONArray jsonRequest,
                                                 Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        return new JsonArrayRequest(method, url, jsonRequest, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", VPC_CUSTOM_HEADER_USER_AGENT);
                if (mCustomHeadersWriter != null) {
                    mCustomHeadersWriter.writeHeaders(headers);
                }

                return headers;
            }

            @Override
            public byte[] getBody() {
                return (mCustomBodyWriter == null) ? super.getBody() : mCustomBodyWriter.writeBody();
            }

            @Override
            public String getBodyContentType() {
                return (mBodyContentTypeSpecifier == null) ? super.getBodyContentType() : mBodyContentTypeSpecifier.getBodyContentType();
            }

            @Override
            public String getCacheKey() {
                byte[] body = getBody();
                if (getMethod() == Method.POST && body != null) {
                    String bodyString = new String(body);
                    return this.getUrl() + bodyString;
                } else {
                    return super.getCacheKey();
                }
            }
        };
    }

    /**
     * Replaces any earlier writer; null turns custom headers off.
     */
    public void setCustomHeadersWriter(IVpcRequest.ICustomHeadersWriter writer) {
        mCustomHeadersWriter = writer;
    }

    /**
     * Null restores the superclass body.
     */
    public void setCustomBodyWriter(IVpcRequest.ICustomBodyWriter writer) {
        mCustomBodyWriter = writer;
    }

    /**
     * Null restores the superclass content type.
     */
    public void setBodyContentTypeSpecifier(IVpcRequest.IBodyContentTypeSpecifier specifier) {
        mBodyContentTypeSpecifier = specifier;
    }

    /**
     * Only returns the wrapped request; nothing is sent until the caller adds it to a Volley
     * queue.
     */
    public Request<?> fire() {
        return mRequest;
    }
}
