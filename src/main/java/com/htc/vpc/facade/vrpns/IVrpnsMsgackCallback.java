/*
 * A facade-level name for IVrpnsMsgackAsyncCallBack, for acknowledging messages; it adds no
 * methods.
 */
package com.htc.vpc.facade.vrpns;

import com.htc.vpc.vrpns.IVrpnsMsgackAsyncCallBack;

public interface IVrpnsMsgackCallback extends IVrpnsMsgackAsyncCallBack {
}
