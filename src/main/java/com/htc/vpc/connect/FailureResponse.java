package com.htc.vpc.connect;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * a convenient class to represent a VPC request failure. helps to interpret the
 * http response failure code along with the error body.
 */
public class FailureResponse {
	private static final String TAG = FailureResponse.class.getSimpleName();

	private Throwable mThrowable;

	private long mElapsedTime;

	private Map<String, String> mHeader;

	private int mHTTPStatusCode;

	private boolean mNotModified;

	private int mRequestErrorCode;

	private String mRequestErrorMessage;

	/**
	 * Volley errors are read from their network response. Any other throwable, including null,
	 * takes the plain path with HTTP status 0.
	 */
	public FailureResponse(Throwable throwable) {
		mThrowable = throwable;

		if (throwable instanceof VolleyError) {
			parseVolleyError((VolleyError) throwable);
		} else {
			parseThrowable(throwable);
		}
	}

	private void parseThrowable(Throwable throwable) {
		mHTTPStatusCode = 0;
		mElapsedTime = 0;
		mHeader = new HashMap<String, String>();
		mNotModified = false;
		// Non-HTTP failures report error code 0, the same as the status set above.
		mRequestErrorCode = mHTTPStatusCode;
		// getMessage() may itself return null, so the message is sure to be non-null only when the
		// throwable is null.
		mRequestErrorMessage = (throwable == null) ? "" : throwable.getMessage();
	}

	private void parseVolleyError(VolleyError volleyError) {
		// Without a network response nothing is set: status, time and code stay 0, and the header
		// map and message stay null.
		if (volleyError != null && volleyError.networkResponse != null) {
			NetworkResponse networkResponse = volleyError.networkResponse;
			mHTTPStatusCode = networkResponse.statusCode;
			mElapsedTime = networkResponse.networkTimeMs;
			mNotModified = networkResponse.notModified;
			mHeader = networkResponse.headers;
			try {
				// The body is decoded with the platform default charset. optInt and optString give
				// 0 and an empty string when "code" or "message" is absent.
				JSONObject jsonResponse = new JSONObject(new String(networkResponse.data));
				mRequestErrorCode = jsonResponse.optInt("code");
				mRequestErrorMessage = jsonResponse.optString("message");

			} catch (JSONException e) {
				// A non-JSON error body leaves code 0 and message null, while status, time and
				// headers are already filled in.
				Log.d(TAG, "[parseVolleyError] Parse error body failed", e);
			}
		}
	}

	/**
	 * get the elapsed time of the request
	 * 
	 * @return the elasped time of request in ms
	 */
	public long getElapsedTime() {
		return mElapsedTime;
	}

	/**
	 * get the response header map
	 * 
	 * @return a map of header key,value pairs
	 */
	public Map<String, String> getResponseHeader() {
		return mHeader;
	}

	/**
	 * Get the HTTP status code in response.
	 * 
	 * @return the HTTP status code
	 */
	public int getHTTPStatusCode() {
		return mHTTPStatusCode;
	}

	/**
	 * check if there is 304 NOT MODIFIED happens in the response.
	 * 
	 * @return true if it is 304, false otherwise
	 */
	public boolean isNotModified() {
		return mNotModified;
	}

	/**
	 * get the error code from response.
	 */
	public int getErrorCode() {
		return mRequestErrorCode;
	}

	/**
	 * get the error message from response.
	 */
	public String getErrorMessage() {
		return mRequestErrorMessage;
	}

	/**
	 * get the Throwable from the volley error listener.
	 * 
	 * @return the Throwable this failure was created with
	 */
	public Throwable getThrowable() {
		return mThrowable;
	}

	@Override
	public String toString() {
		// Renders as {status,code,message}, e.g. {404,0,} for a 404 whose JSON body had no code or
		// message.
		return new StringBuilder("{").append(getHTTPStatusCode()).append(",").append(getErrorCode()).append(",")
				.append(getErrorMessage()).append("}").toString();
	}
}
