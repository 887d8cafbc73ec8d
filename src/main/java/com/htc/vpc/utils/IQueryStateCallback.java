/*
 * Delivers a queried integer state, or the error that ended the query.
 */
package com.htc.vpc.utils;

public interface IQueryStateCallback {

    void onSuccess(int state);
    void onFailure(Throwable exp);
}
