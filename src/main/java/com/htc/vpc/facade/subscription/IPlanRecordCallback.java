/*
 * A facade-level name for IAbsPlanRecordCallback, for a user's plan records; it adds no methods.
 */
package com.htc.vpc.facade.subscription;

import com.htc.vpc.subscription.IAbsPlanRecordCallback;

public interface IPlanRecordCallback extends IAbsPlanRecordCallback {
}
