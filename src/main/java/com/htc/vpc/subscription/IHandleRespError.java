/*
 * Receives a failed request's error, HTTP status (0 if none) and body text.
 */
package com.htc.vpc.subscription;

public interface IHandleRespError {
    void onFailure(Throwable error, int statusCode, String detailCode);
}
