package com.htc.vpc.account;

import android.os.Bundle;

/**
 * Register with {@link AbsAccountFacade#setAccountStatusListener} to be notified of sign in and sign out results.
 */
public interface IAccountStatusListener {
    /**
     * Every callback from AbsAccountFacade arrives on the main thread.
     */
    void cancelSignIn();

    void signInSuccessfully(Bundle bundle);

    void signOutSuccessfully(boolean success);
    
    void onFetchingAccountId();
}
