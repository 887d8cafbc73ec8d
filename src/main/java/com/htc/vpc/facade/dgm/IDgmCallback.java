/*
 * Declares the callback type for DGM results, inheriting its methods from IDgmAsyncCallback.
 */
package com.htc.vpc.facade.dgm;

import com.htc.vpc.dgm.IDgmAsyncCallback;

public interface IDgmCallback extends IDgmAsyncCallback {
}
