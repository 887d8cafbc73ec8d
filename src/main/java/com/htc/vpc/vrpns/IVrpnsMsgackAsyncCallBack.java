/*
 * Reports whether message ids were acknowledged, or the wrapped failure.
 */
package com.htc.vpc.vrpns;

import com.htc.vpc.connect.FailureResponse;

public interface IVrpnsMsgackAsyncCallBack {
    public void onSuccess(boolean ack);

    public void onFailure(FailureResponse failure);
}
