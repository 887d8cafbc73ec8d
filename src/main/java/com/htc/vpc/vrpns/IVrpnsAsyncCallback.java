/*
 * Receives the parsed vrpns fetch result or the failure that ended it.
 */
package com.htc.vpc.vrpns;

import com.htc.vpc.vrpns.models.VrpnsResponse;

public interface IVrpnsAsyncCallback {
    public void onSuccess(VrpnsResponse response);

    public void onFailure(Throwable obj);

}
