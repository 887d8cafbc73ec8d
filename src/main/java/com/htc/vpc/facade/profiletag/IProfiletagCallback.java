/*
 * Receives a profile-tag request's parsed response, or the token or network error.
 */
package com.htc.vpc.facade.profiletag;

import com.htc.vpc.profiletag.models.ProfiletagResponse;

public interface IProfiletagCallback {
    void onSuccess(ProfiletagResponse response);

    void onFailure(Throwable error);
}
