package com.htc.vpc.facade.account;

import android.accounts.AccountManager;
import android.os.Bundle;

/**
 * The outcome of a sign in or sign up: the account's name and its token.
 */
public class AddAccountResult {

    private final String mAccountName;
    private final String mAuthToken;

    public AddAccountResult(Bundle bundle) {
        mAccountName = bundle == null ? null : bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
        mAuthToken = bundle == null ? null : bundle.getString(AccountManager.KEY_AUTHTOKEN);
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getAuthToken() {
        return mAuthToken;
    }
}
