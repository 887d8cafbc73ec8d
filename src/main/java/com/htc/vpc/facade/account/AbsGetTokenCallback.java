/*
 * Reads the auth token from the account manager's result bundle. The token goes to onSuccess, and
 * any exception from getResult goes to onFailure.
 */
package com.htc.vpc.facade.account;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.htc.vpc.account.AbsAccountCallback;

/**
 * Receives the signed-in account's token, or why there is none.
 */
public abstract class AbsGetTokenCallback extends AbsAccountCallback<Bundle> {

    public abstract void onSuccess(String token);

    public abstract void onFailure(Throwable error);

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        String token;
        try {
            token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            onFailure(e);
            return;
        }
        // This call is outside the try, so an exception thrown by onSuccess is not turned into
        // onFailure. A bundle without the key gives a null token.
        onSuccess(token);
    }
}
