package com.htc.vpc.common;

import android.util.Log;

import com.android.volley.VolleyError;
import com.htc.vpc.connect.FailureResponse;
import com.htc.vpc.subscription.IHandleRespError;

/**
 * Hands a failed request's status and error code to its callback.
 */
public class VpcResponseUtil {

    /**
     * statusCode is the HTTP status (0 without a reply); detailCode is the error code of the
     * reply's body, or null without a reply.
     */
    public static void handleResponseError(String tag, String api, VolleyError error, IHandleRespError cb) {
        FailureResponse failure = new FailureResponse(error);
        int statusCode = failure.getHTTPStatusCode();
        String detailCode = statusCode == 0 ? null : String.valueOf(failure.getErrorCode());
        Log.d(tag, "[" + api + "] status=" + statusCode + ", code=" + detailCode + ", message=" + failure.getErrorMessage());
        if (cb != null) {
            cb.onFailure(error, statusCode, detailCode);
        } else {
            Log.d(tag, "[" + api + "] Failure but no callback");
        }
    }
}
