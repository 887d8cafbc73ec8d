/*
 * A facade-level name for IUpdateServiceAsyncCallback; it adds no methods.
 */
package com.htc.vpc.facade.updateservice;

import com.htc.vpc.updateservice.IUpdateServiceAsyncCallback;

public interface IUpdateServiceCallback extends IUpdateServiceAsyncCallback {
}
