package com.htc.vpc.facade.cms;

import com.htc.vpc.cms.ICmsGenresAsyncCallback;

/**
 * Interface for reporting asynchronous responses for genre stats.
 */
public interface IGenresCallback extends ICmsGenresAsyncCallback {
}
