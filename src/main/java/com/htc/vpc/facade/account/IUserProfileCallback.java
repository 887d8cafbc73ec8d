package com.htc.vpc.facade.account;

import com.htc.vpc.account.IProfileAsyncCallback;

/**
 * Interface for reporting asynchronous getUserProfile interface
 */
public interface IUserProfileCallback extends IProfileAsyncCallback {

}
