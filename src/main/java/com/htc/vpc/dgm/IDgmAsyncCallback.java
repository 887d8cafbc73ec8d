package com.htc.vpc.dgm;

import com.htc.vpc.dgm.models.DgmUserApps;

/**
 * Receives a page of the apps the user owns.
 */
public interface IDgmAsyncCallback {
    void onSuccess(DgmUserApps response);

    void onFailure(Throwable error);
}
