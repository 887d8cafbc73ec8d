/*
 * Callback that receives the plan id after apps were added to a subscription.
 */
package com.htc.vpc.subscription;

public interface IAbsAddAppsCallback extends IHandleRespError {
    void onSuccess(String planId);
}
