/*
 * Callback that receives a user's subscription records, or null when the response was empty.
 */
package com.htc.vpc.subscription;

import com.htc.vpc.subscription.models.SubscriptionRecord;

import java.util.List;

public interface IAbsPlanRecordCallback extends IHandleRespError {
    void onSuccess(List<SubscriptionRecord> records);
}
