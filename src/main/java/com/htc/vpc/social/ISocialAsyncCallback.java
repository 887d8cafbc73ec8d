/*
 * Callback that receives a parsed social response or the failure.
 */
package com.htc.vpc.social;

import com.htc.vpc.social.models.SocialResponse;

public interface ISocialAsyncCallback {
    void onSuccess(SocialResponse response);

    void onFailure(Throwable error);
}
