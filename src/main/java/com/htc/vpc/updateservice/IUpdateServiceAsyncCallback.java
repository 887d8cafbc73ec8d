/*
 * Receives the outcome of an update-service request: the parsed reply or the error.
 */
package com.htc.vpc.updateservice;

import com.htc.vpc.updateservice.models.UpdateServiceResponse;

public interface IUpdateServiceAsyncCallback {
    void onSuccess(UpdateServiceResponse updateGetResponse);
    void onFailure(Throwable e);
}
