/*
 * A facade-level name for the social package's ISocialAsyncCallback; it adds no methods.
 */
package com.htc.vpc.facade.social;

import com.htc.vpc.social.ISocialAsyncCallback;

public interface ISocialCallback extends ISocialAsyncCallback {
}
