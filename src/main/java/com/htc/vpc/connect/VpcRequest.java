/*
 * Wraps one Volley JSON request, built at construction as a JSONObject or JSONArray request, in an
 * anonymous subclass that consults this object's optional header, body and content-type callbacks
 * at call time. Each request sends a fixed User-Agent, and a POST with a body is cached under URL
 * plus body text. Response parsing is left to JsonObjectRequest and JsonArrayRequest. Callers set
 * callbacks, then pass fire()'s result to a queue, for example through RequestManager.sendRequest.
 */
package com.htc.vpc.connect;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * VPC request wraps Request classes in volley for necessary features such as the
 * VPC User-Agent header.
 */
public class VpcRequest implements IVpcRequest {
	/**
	 * Put first into every header map, so a header writer can still overwrite it.
	 */
	private static final String VPC_CUSTOM_HEADER_USER_AGENT = "MVR/1.0.0.3145_043785c1_mvr_3128-generic";

    private IVpcRequest.ICustomHeadersWriter mCustomHeadersWriter;
    /**
     * When set, used for both the sent body and the POST cache key, so it can be called more than
     * once per request.
     */
    private IVpcRequest.ICustomBodyWriter mCustomBodyWriter;
    private IVpcRequest.IBodyContentTypeSpecifier mBodyContentTypeSpecifier;

    /**
     * Set once by the chosen constructor and handed out by fire().
     */
    private Request<?> mRequest;

    /**
     * Defaults the method to GET.
     */
    public VpcRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(Request.Method.GET, url, jsonRequest, listener, errorListener);
    }

    public VpcRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        mRequest = newJsonObjectRequest(method, url, jsonRequest, listener, errorListener);
    }

	public VpcRequest(String url, JSONArray jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		this(Request.Method.GET, url, jsonRequest, listener, errorListener);
	}

    public VpcRequest(int method, String url, JSONArray jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        mRequest = newJsonArrayRequest(method, url, jsonRequest, listener, errorListener);
    }

	/**
	 * The subclass reads the outer fields whenever Volley calls it, so callbacks must be set
	 * before the request is dispatched.
	 */
	private JsonObjectRequest newJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		return new JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Built anew per call; the writer sees User-Agent already present and may add or
				// replace entries.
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
                // A POST with body {"a":1} to /items gets the key /items{"a":1}, the body decoded
                // with the platform default charset; other methods or a null body use the
                // superclass key.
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
     * Same header, body, content-type and cache-key rules as the JSONObject request, only for
     * JSONArray payloads and responses.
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
     * Null disables custom headers, leaving only User-Agent.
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

    public void setBodyContentTypeSpecifier(IVpcRequest.IBodyContentTypeSpecifier specifier) {
        mBodyContentTypeSpecifier = specifier;
    }

    /**
     * Does not send anything; the returned request must be added to a Volley queue.
     */
    public Request<?> fire() {
        return mRequest;
    }
}
