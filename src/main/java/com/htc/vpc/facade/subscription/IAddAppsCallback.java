/*
 * A facade-level name for IAbsAddAppsCallback, used when adding apps to a plan; it adds no
 * methods.
 */
package com.htc.vpc.facade.subscription;

import com.htc.vpc.subscription.IAbsAddAppsCallback;

public interface IAddAppsCallback extends IAbsAddAppsCallback {
}
