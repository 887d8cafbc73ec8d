/*
 * Callback that receives the plan id after a subscription was cancelled.
 */
package com.htc.vpc.subscription;

public interface IAbsCancelSubscriptionCallback extends IHandleRespError {
    void onSuccess(String planId);
}
