/*
 * A facade-level name for IAbsSubscriptionCallback, for public plan lookups; it adds no methods.
 */
package com.htc.vpc.facade.subscription;

import com.htc.vpc.subscription.IAbsSubscriptionCallback;

public interface ISubscriptionCallback extends IAbsSubscriptionCallback {
}
