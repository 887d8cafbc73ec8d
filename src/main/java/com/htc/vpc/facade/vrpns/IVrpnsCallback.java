/*
 * A facade-level name for IVrpnsAsyncCallback, for fetching messages; it adds no methods.
 */
package com.htc.vpc.facade.vrpns;

import com.htc.vpc.vrpns.IVrpnsAsyncCallback;

public interface IVrpnsCallback extends IVrpnsAsyncCallback {
}
