/*
 * A facade-level name for IAbsCancelSubscriptionCallback, for cancelling a plan; it adds no
 * methods.
 */
package com.htc.vpc.facade.subscription;

import com.htc.vpc.subscription.IAbsCancelSubscriptionCallback;

public interface IUnSubscriptionCallback extends IAbsCancelSubscriptionCallback {
}
