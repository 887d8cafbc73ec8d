/*
 * Receives the fetched user profile or the cause of failure.
 */
package com.htc.vpc.account;

import com.htc.vpc.account.models.UserProfile;

public interface IProfileAsyncCallback {
	void onSuccess(UserProfile userProfile);
    void onFailure(Throwable cause);
}
