/*
 * A facade-level name for IVerifyAsynCallback, used by the real-name check; it adds no methods.
 */
package com.htc.vpc.facade.social;

import com.htc.vpc.social.IVerifyAsynCallback;

public interface IVerifyCallback extends IVerifyAsynCallback {
}
