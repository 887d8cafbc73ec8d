/*
 * Receives the parsed token verification response or the failure cause.
 */
package com.htc.vpc.account;

import com.htc.vpc.account.models.VerifyTokenResponse;

public interface IVerifyTokenCallback {
    void onSuccess(VerifyTokenResponse r);
    
    void onFailure(Throwable cause);
}
