/*
 * Reports whether registering a user's country succeeded, with the cause on failure.
 */
package com.htc.vpc.account;

public interface IRegisterCountryCallback {

    void onSuccess();
    
    void onFailure(Throwable cause);

}
