/*
 * Callback that receives app records for subscription plans, or null when the response was empty.
 */
package com.htc.vpc.subscription;

import com.htc.vpc.subscription.models.SubscriptionAppRecord;

import java.util.List;

public interface IAbsSubscriptionAppsCallback extends IHandleRespError {
    void onSuccess(List<SubscriptionAppRecord> apps);
}
