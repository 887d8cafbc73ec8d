/*
 * Caches an auth token for the first account returned by
 * AbsAccountFacade.getHtcAccountsByType_safe, and fetches it through HtcAccountManager when the
 * cache is empty. get() starts a fetch with asyncGetAuthKey() and then waits on a CountDownLatch.
 * It stops waiting when GetAuthTokenCompleteCallback stores the token and counts down, or after 20
 * seconds. The token is guarded by mTokenLock rather than the object monitor, so the callback can
 * store it while get() still holds the monitor. _asyncGetAccountId separately refreshes the stored
 * account profile through the facade layer.
 */
package com.htc.store;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.htc.lib1.cs.account.HtcAccountManager;
import com.htc.lib1.cs.account.HtcAccountManagerCreator;
import com.htc.vpc.account.AbsAccountFacade;
import com.htc.vpc.account.AccountHelper;
import com.htc.vpc.account.models.UserProfile;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.facade.account.IUserProfileCallback;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AuthToken {

    private static final String TAG = "AuthToken";

    /**
     * Starts with a count of zero, so the first asyncGetAuthKey() call is not seen as in progress;
     * each fetch replaces it with a fresh one-count latch.
     */
    private CountDownLatch mLatch = new CountDownLatch(0);

    HtcAccountManager mAccountMgr;
    final Context mContext;
    Object mTokenLock = new Object();
    private String mToken = "";

    public AuthToken(Context cntxt){
        mContext = cntxt;
        mAccountMgr = HtcAccountManagerCreator.get().create(mContext);
    }

    private void _setToken(String token){
        synchronized (mTokenLock) {
            mToken = token;
        }
    }

    private String _getToken(){
        synchronized (mTokenLock) {
            return mToken;
        }
    }

    /**
     * Returns the cached token at once when it is non-empty. Otherwise the returned value can be
     * null after the wait, when no account exists, the fetch failed or 20 seconds passed, so
     * callers must check it.
     */
    public synchronized String get(){
        String token = _getToken();
        if (token==null || token.isEmpty()) {
            asyncGetAuthKey();
            try {
                Log.d(TAG, "********** AuthToken.get ++");
                // The latch is released by the callback on success or on any caught failure, and
                // released at once when there is no account.
                mLatch.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "get AuthToken time out !!!");
            }
            Log.d(TAG, "********** AuthToken.get --");
            return _getToken();
        }
        return token;
    }
    public synchronized void asyncGetAuthKey(){

        // A latch still above zero means a request already sent has not called back yet, so a
        // second request is not issued.
        if(mLatch!=null && mLatch.getCount()>0)
        {
            Log.d(TAG, "previous asyncGetAuthKey() is in progress... ignore...");
        }else {
            mLatch = new CountDownLatch(1);
            // Clearing the token first means get() sees null rather than an old token if this
            // fetch fails.
            _setToken(null);
            Log.d(TAG, "asyncGetAuthKey++ ");
            final Account[] accounts = AbsAccountFacade.getHtcAccountsByType_safe(mAccountMgr);

            Log.d(TAG, "accounts.length = " + accounts.length);
            if (accounts.length > 0) {
                mAccountMgr.getAuthToken(accounts[0], "default", null, false, new GetAuthTokenCompleteCallback(), null);
            }else{
                // With no account there is no callback to release the latch, so it is released
                // here and the token stays null.
                mLatch.countDown();
            }
            Log.d(TAG, "asyncGetAuthKey-- ");
        }
    }

    public void _asyncGetAccountId() {
        final String[] account_id =new String[1];

        // When renewal is needed the id arrives asynchronously from getUserProfile and the stored
        // profile is updated in onSuccess; onFailure does nothing.
        if (AccountHelper.needRenewAccountID(mContext)) {
            AccountFacade acc = (AccountFacade) FacadeManager.get(this.mContext, 0);
            acc.getUserProfile(null, new IUserProfileCallback() {

                @Override
                public void onSuccess(UserProfile result) {
                    account_id[0] = result.getId();
                    AccountHelper.updateAccountProfile(result);
                }

                @Override
                public void onFailure(Throwable error) {
                }
            });
        }
        else
            account_id[0] = AccountHelper.getCurrentAccountID();
    }


    private class GetAuthTokenCompleteCallback implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle bnd = future.getResult();
                String _token = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                // Only the token's hash code is logged, or 0 when the bundle holds no token.
                Log.d(TAG, "**** GetAuthTokenCompleteCallback =: " + (_token == null ? 0 : _token.hashCode()));
                _setToken(_token);
            } catch (OperationCanceledException operationCanceledException) {
                Log.d(TAG, "Operation has been canceled: ",operationCanceledException);
            } catch (AuthenticatorException authenticatorException) {
                Log.e(TAG, "AccountManager reports an error: ",
                        authenticatorException);
            } catch (IOException ioException) {
                Log.e(TAG, "AccountManager reports an error: ",
                        ioException);
            }
            // Counting down after the catch blocks lets a waiting get() return even when getResult
            // throws one of the caught exceptions; in that case the token stays null.
            mLatch.countDown();
        }
    }
}
