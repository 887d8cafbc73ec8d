/*
 * A facade-level name for IAbsSubscriptionAppsCallback, for the apps recorded under a plan; it
 * adds no methods.
 */
package com.htc.vpc.facade.subscription;

import com.htc.vpc.subscription.IAbsSubscriptionAppsCallback;

public interface ISubscriptionAppsCallback extends IAbsSubscriptionAppsCallback {
}
