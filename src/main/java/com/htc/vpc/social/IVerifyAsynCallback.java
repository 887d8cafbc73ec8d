/*
 * Callback that receives a parsed verify response or the failure.
 */
package com.htc.vpc.social;

import com.htc.vpc.social.models.VerifyResonse;

public interface IVerifyAsynCallback {
    void OnSuccess(VerifyResonse response);

    void onFailure(Throwable error);
}
