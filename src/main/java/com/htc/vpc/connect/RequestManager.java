package com.htc.vpc.connect;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {
	private static final String TAG = RequestManager.class.getSimpleName();

	private static Context sContext;

	private static RequestQueue sJsonQueue;

	private static RequestManager mManager;

	/**
	 * create standard {@link RequestOptions} that holds {null} tag and
	 * {Priority.Normal}.
	 * 
	 * @return
	 * @see {@link RequestOptions}
	 */
	public static RequestOptions createOptions() {
		// Options made here carry a null tag, so cancelRequests ignores them.
		return createOptions(null, RequestOptions.Priority.Normal);
	}

	/**
	 * create standard {@link RequestOptions} instance
	 * 
	 * @param tag
	 *            the request tag.
	 * @param priority
	 *            the request priorit.
	 * @return
	 * @see {@link RequestOptions}
	 */
	public static RequestOptions createOptions(Object tag, RequestOptions.Priority priority) {
		return new RequestOptions(tag, priority);
	}

	/**
	 * create a {@link RequestManager} singleton instance with context
	 * @param context
	 * @return
	 */
	public synchronized static RequestManager getInstance(Context context) {
		// Created once. Later calls reuse it and ignore their context argument.
		if (mManager == null) {
			mManager = new RequestManager(context);
		}
		return mManager;
	}

	private RequestManager(Context context) {
		if (context == null)
			throw new IllegalArgumentException("Do not accept null context");

		// Only the application context is kept in the static field, so no shorter-lived context is
		// held by it.
		sContext = context.getApplicationContext();
		sJsonQueue = Volley.newRequestQueue(sContext);
	}

	private enum RequestType {
		Json
	}

	/**
	 * send a {@link Request} instance with default {@link RequestOptions}
	 * 
	 * @param request
	 * @see {@link RequestOptions}
	 */
	public void sendRequest(Request request) {
		sendRequest(request, null);
	}

	/**
	 * send a {@link Request} instance with given {@link RequestOptions}
	 * @param request
	 * @param options
	 * @see {@link RequestOptions}
	 */
	public void sendRequest(Request request, RequestOptions options) {
		sendRequest(request, options, RequestType.Json);
	}

	private void sendRequest(Request request, RequestOptions options, RequestType type) {
		// A null request is dropped without notice.
		if (request != null) {
			if (options != null) {
				// Only the tag is taken from the options. The priority is not applied to the
				// request.
				request.setTag(options.getTag());
			}

			switch (type) {
			case Json:
				// non-GET requests get a longer timeout and no retries
				if (request.getMethod() != 0) {
					// Method 0 is Volley's GET. The timeout is 20000 ms. With max retries -1, the
					// first failure finds no attempt left. Backoff 0 keeps the timeout fixed.
					request.setRetryPolicy(new DefaultRetryPolicy(20000, -1, 0));
				}

				Log.v(TAG, new StringBuilder("sending request[").append(request.getMethod()).append("][")
						.append(request.getRetryPolicy().getCurrentTimeout()).append(",")
						.append(request.getRetryPolicy().getCurrentRetryCount()).append("]").append("[").append(options)
						.append("]").append(":").append(request.getUrl()).toString());
				sJsonQueue.add(request);
				break;
			}
		}
	}

	/**
	 * cancel request with given {@link RequestOptions} that contains proper tag to match desired requests.
	 * @param options
	 */
	public void cancelRequests(RequestOptions options) {
		cancelRequests(options, RequestType.Json);
	}

	private void cancelRequests(RequestOptions options, RequestType type) {
		// Without a tag nothing is cancelled, because Volley's cancelAll rejects a null tag.
		if (options != null && options.getTag() != null) {
			Log.v(TAG, new StringBuilder("canceling requests: ").append(options.getTag()).toString());

			switch (type) {
			case Json:
				// Cancels every queued or running request whose tag is this same object, not only
				// the ones sent with this options instance.
				sJsonQueue.cancelAll(options.getTag());
				break;
			}
		}
	}
}
