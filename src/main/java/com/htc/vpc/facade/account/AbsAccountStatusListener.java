package com.htc.vpc.facade.account;

import android.os.Bundle;

import com.htc.vpc.account.IAccountStatusListener;

/**
 * An account listener that takes the sign-in result as an AddAccountResult; override what is
 * needed, the rest does nothing.
 */
public abstract class AbsAccountStatusListener implements IAccountStatusListener {

    @Override
    public final void signInSuccessfully(Bundle bundle) {
        signInSuccessfully(new AddAccountResult(bundle));
    }

    public void signInSuccessfully(AddAccountResult result) {
    }

    @Override
    public void cancelSignIn() {
    }

    @Override
    public void signOutSuccessfully(boolean success) {
    }

    @Override
    public void onFetchingAccountId() {
    }
}
