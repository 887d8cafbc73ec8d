package com.htc.vpc.facade.account;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.VolleyError;
import com.htc.vpc.account.AbsAccountFacade;
import com.htc.vpc.account.AccountHelper;
import com.htc.vpc.account.ICountrySettingsCallback;
import com.htc.vpc.account.IRegisterCountryCallback;
import com.htc.vpc.account.models.UserProfile;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.facade.IFacade;

/**
 * The app's account facade: the base's requests, each preceded by getting the signed-in account's
 * token.
 */
public class AccountFacade extends AbsAccountFacade implements IFacade {

    /** The message code of a token reply sent to a Handler. */
    public static final int MSG_AUTH_TOKEN = 20160714;

    private static AccountFacade sInstance;

    private final Context mContext;

    public static synchronized AccountFacade getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AccountFacade(context.getApplicationContext());
        }
        return sInstance;
    }

    private AccountFacade(Context context) {
        mContext = context;
        // Any account call stores the application context the base's requests read.
        hasSignedIn(context);
    }

    /**
     * Sends the token (null when there is none) to the handler as a Message of code
     * MSG_AUTH_TOKEN whose data holds it under AccountManager.KEY_AUTHTOKEN.
     */
    @Override
    public void getAccountToken(Context con, final Handler handler) {
        getAccountToken(con, new AbsGetTokenCallback() {
            @Override
            public void onSuccess(String token) {
                send(token);
            }

            @Override
            public void onFailure(Throwable error) {
                send(null);
            }

            private void send(String token) {
                Message msg = handler.obtainMessage(MSG_AUTH_TOKEN);
                Bundle data = new Bundle();
                data.putString(AccountManager.KEY_AUTHTOKEN, token);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * The token of the signed-in account; a failure when nobody is signed in.
     */
    public void getAccountToken(Context con, AbsGetTokenCallback callback) {
        if (!hasSignedIn(con)) {
            callback.onFailure(new IllegalStateException("Not signed in"));
            return;
        }
        getAuthToken(con, callback);
    }

    /**
     * The signed-in user's profile. An expired key invalidates the token and asks once more with
     * a new one.
     */
    public void getUserProfile(final RequestOptions options, final IUserProfileCallback cb) {
        getUserProfile(options, cb, true);
    }

    private void getUserProfile(final RequestOptions options, final IUserProfileCallback cb, final boolean retry) {
        getAccountToken(mContext, new AbsGetTokenCallback() {
            @Override
            public void onSuccess(final String token) {
                getUserProfile(token, options, new IUserProfileCallback() {
                    @Override
                    public void onSuccess(UserProfile userProfile) {
                        cb.onSuccess(userProfile);
                    }

                    @Override
                    public void onFailure(Throwable cause) {
                        if (retry && cause instanceof VolleyError
                                && new ProfileFailureChecker((VolleyError) cause).isKeyExpired()) {
                            invalidateAuthToken(token);
                            getUserProfile(options, cb, false);
                        } else {
                            cb.onFailure(cause);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                cb.onFailure(error);
            }
        });
    }

    /**
     * The country settings of the signed-in user; noSetting when the user has registered none.
     */
    public void checkUserCountry(final RequestOptions options, final ICountrySettingsCallback cb) {
        getUserProfile(options, new IUserProfileCallback() {
            @Override
            public void onSuccess(UserProfile userProfile) {
                checkUserCountry(userProfile.getId(), options, cb);
            }

            @Override
            public void onFailure(Throwable cause) {
                cb.onFailure(null, false);
            }
        });
    }

    public void registerUserCountry(final String countryCode, final RequestOptions options,
                                    final IRegisterCountryCallback cb) {
        getAccountToken(mContext, new AbsGetTokenCallback() {
            @Override
            public void onSuccess(String token) {
                registerUserCountry(countryCode, token, options, cb);
            }

            @Override
            public void onFailure(Throwable error) {
                cb.onFailure(error);
            }
        });
    }

    /**
     * Signs the user out and forgets the profile.
     */
    public void signOut(Activity activity, android.app.FragmentManager fragmentManager) {
        signOut(activity);
        AccountHelper.updateAccountProfile(null);
    }

    /**
     * Keeps the profile of the account just signed in, fetched with its token.
     */
    public void setupAuthTokenAndAccountID(Activity activity, AddAccountResult result) {
        getUserProfile(result.getAuthToken(), null, new IUserProfileCallback() {
            @Override
            public void onSuccess(UserProfile userProfile) {
            }

            @Override
            public void onFailure(Throwable cause) {
            }
        });
    }

    public void clearAuthTokenAndAccountID(Activity activity) {
        AccountHelper.updateAccountProfile(null);
    }
}
