package com.htc.vpc.facade.account;

import android.accounts.AccountManager;
import android.os.Bundle;

/**
 * The outcome of a sign in or sign up: the account's token.
 */
public class AddAccountResult {

    private final String mAuthToken;

    public AddAccountResult(Bundle bundle) {
        mAuthToken = bundle == null ? null : bundle.getString(AccountManager.KEY_AUTHTOKEN);
    }

    public String getAuthToken() {
        return mAuthToken;
    }
}
