/*
 * Exposes the base social facade's ratings, reviews, favourites and real-name calls to the app.
 * Every call except the ratings overview fetches the account token first. A shared helper,
 * withToken, asks the account facade for the token and runs the given request with it, or passes
 * the token error to the caller's onFailure without sending anything. The real-name check repeats
 * that pattern inline because its callback type differs. One shared instance is built on the
 * application context.
 */
package com.htc.vpc.facade.social;

import android.content.Context;

import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.IFacade;
import com.htc.vpc.facade.account.AbsGetTokenCallback;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.social.AbsSocialFacade;

/**
 * The app's social facade: ratings, reviews, favourites and the real-name check; all but the
 * ratings overview are asked with the account's token.
 */
public class SocialFacade extends AbsSocialFacade implements IFacade {

    /**
     * Set lazily by getInstance under the class lock.
     */
    private static SocialFacade sInstance;

    public static synchronized SocialFacade getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SocialFacade(context.getApplicationContext());
        }
        return sInstance;
    }

    private SocialFacade(Context context) {
        super(context);
    }

    /**
     * Overrides the base's factory so that callers get this package's SocialFilter type.
     */
    @Override
    public SocialFilter createFilter() {
        return SocialFilter.create();
    }

    /**
     * Holds the one request to run once the token is known, so that each public method can reuse
     * withToken.
     */
    private interface TokenCall {
        void run(String token);
    }

    /**
     * Static, so it uses the context each caller passes rather than one held here. A failed token
     * lookup reaches cb.onFailure, and call.run is never invoked.
     */
    private static void withToken(Context context, final ISocialCallback cb, final TokenCall call) {
        ((AccountFacade) FacadeManager.get(context, 0)).getAccountToken(context, new AbsGetTokenCallback() {
            @Override
            public void onSuccess(String token) {
                call.run(token);
            }

            @Override
            public void onFailure(Throwable error) {
                cb.onFailure(error);
            }
        });
    }

    /**
     * Passes a null token, so no account lookup happens before this request.
     */
    public void getAppOverview(SocialFilter filter, RequestOptions options, ISocialCallback cb) {
        getAppOverviewAsync(filter, null, options, cb);
    }

    /**
     * The arguments are final so that the anonymous TokenCall can capture them. The base request
     * starts only after the token arrives; the same holds for the favourite and review methods
     * below.
     */
    public void getAppReviews(Context context, final SocialFilter filter, final RequestOptions options, final ISocialCallback cb) {
        withToken(context, cb, new TokenCall() {
            @Override
            public void run(String token) {
                getAppReviewsAsync(filter, token, options, cb);
            }
        });
    }

    public void getUserFavApps(Context context, final SocialFilter filter, final RequestOptions options, final ISocialCallback cb) {
        withToken(context, cb, new TokenCall() {
            @Override
            public void run(String token) {
                getUserFavAppsAsync(filter, token, options, cb);
            }
        });
    }

    public void addUserFavApp(Context context, final SocialFilter filter, final RequestOptions options, final ISocialCallback cb) {
        withToken(context, cb, new TokenCall() {
            @Override
            public void run(String token) {
                addUserFavAppAsync(filter, token, options, cb);
            }
        });
    }

    public void removeUserFavApp(Context context, final SocialFilter filter, final RequestOptions options, final ISocialCallback cb) {
        withToken(context, cb, new TokenCall() {
            @Override
            public void run(String token) {
                removeUserFavAppAsync(filter, token, options, cb);
            }
        });
    }

    public void addUserReview(Context context, final SocialFilter filter, final RequestOptions options, final ISocialCallback cb) {
        withToken(context, cb, new TokenCall() {
            @Override
            public void run(String token) {
                addUserReviewAsync(filter, token, options, cb);
            }
        });
    }

    public void deleteUserReview(Context context, final SocialFilter filter, final RequestOptions options, final ISocialCallback cb) {
        withToken(context, cb, new TokenCall() {
            @Override
            public void run(String token) {
                deleteUserReviewAsync(filter, token, options, cb);
            }
        });
    }

    /**
     * Follows the same flow as withToken, written out here because cb is an IVerifyCallback rather
     * than an ISocialCallback. A token failure goes to cb.onFailure.
     */
    public void VerifyRealName(Context context, final RequestOptions options, final IVerifyCallback cb) {
        ((AccountFacade) FacadeManager.get(context, 0)).getAccountToken(context, new AbsGetTokenCallback() {
            @Override
            public void onSuccess(String token) {
                // The base verify call takes only the token, the options and the callback, with no
                // filter.
                getVerifyAsyn(token, options, cb);
            }

            @Override
            public void onFailure(Throwable error) {
                cb.onFailure(error);
            }
        });
    }
}
