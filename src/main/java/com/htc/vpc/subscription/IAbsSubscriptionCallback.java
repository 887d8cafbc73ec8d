/*
 * Callback that receives subscription plans, or null when the response was empty.
 */
package com.htc.vpc.subscription;

import com.htc.vpc.subscription.models.SubscriptionPlan;

import java.util.List;

public interface IAbsSubscriptionCallback extends IHandleRespError {
    void onSuccess(List<SubscriptionPlan> plans);
}
