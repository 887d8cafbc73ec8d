package com.htc.vpc.facade.cms;

import com.htc.vpc.cms.ICmsAsyncCallback;

/**
 * Interface for reporting asynchronous responses
 */
public interface ICmsCallback extends ICmsAsyncCallback {
}
