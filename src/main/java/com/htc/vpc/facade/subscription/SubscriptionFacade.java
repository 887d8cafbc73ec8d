/*
 * Wraps the base subscription facade's requests so that each one first obtains the account token
 * and then calls the base method with the token, the plan id, the options and the caller's
 * callback. The private withToken helper handles the token step. On failure it calls
 * cb.onFailure(error, 0, null), except for the public plan lookup, which proceeds with a null
 * token. The kept application context also supplies the country code for that lookup.
 */
package com.htc.vpc.facade.subscription;

import android.content.Context;

import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.IFacade;
import com.htc.vpc.facade.account.AbsGetTokenCallback;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.subscription.AbsSubscriptionFacade;
import com.htc.vpc.subscription.IHandleRespError;
import com.htc.vpc.subscription.models.WishApp;

import java.util.List;

/**
 * The app's subscription facade: the base's requests, each asked with the account's token (the
 * public plan also without one).
 */
public class SubscriptionFacade extends AbsSubscriptionFacade implements IFacade {

    /**
     * Set lazily by getInstance under the class lock.
     */
    private static SubscriptionFacade sInstance;

    /**
     * The application context, used for the account lookup and the country code; the base receives
     * it as well.
     */
    private final Context mContext;

    public static synchronized SubscriptionFacade getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SubscriptionFacade(context.getApplicationContext());
        }
        return sInstance;
    }

    private SubscriptionFacade(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * The one base call to run with the token, which is null when an optional lookup failed.
     */
    private interface TokenCall {
        void run(String token);
    }

    /** A missing token fails the callback unless the call may go without one. */
    private void withToken(final IHandleRespError cb, final boolean optional, final TokenCall call) {
        ((AccountFacade) FacadeManager.get(mContext, 0)).getAccountToken(mContext, new AbsGetTokenCallback() {
            @Override
            public void onSuccess(String token) {
                call.run(token);
            }

            @Override
            public void onFailure(Throwable error) {
                // Only getPublicPlanById passes optional as true, so only that call continues
                // without a token.
                if (optional) {
                    call.run(null);
                } else {
                    // Every callback here is an IHandleRespError, so the token error is reported
                    // through its three-argument onFailure.
                    cb.onFailure(error, 0, null);
                }
            }
        });
    }

    /** The user's records of the plan; of every plan when planId is "". */
    public void getSubscriptionPlanRecord(final String planId, final RequestOptions options, final IPlanRecordCallback cb) {
        // false: a token failure ends the request at cb.onFailure.
        withToken(cb, false, new TokenCall() {
            @Override
            public void run(String token) {
                getSubscriptionRecord(token, planId, options, cb);
            }
        });
    }

    public void getSubscriptionAppsRecord(final String planId, final RequestOptions options, final ISubscriptionAppsCallback cb) {
        withToken(cb, false, new TokenCall() {
            @Override
            public void run(String token) {
                // The single plan id is wrapped in a one-element array for the V2 base call, e.g.
                // "p1" becomes {"p1"}.
                getSubscriptionAppRecordV2(token, new String[] {planId}, options, cb);
            }
        });
    }

    public void getPublicPlanById(final String planId, final RequestOptions options, final ISubscriptionCallback cb) {
        // true: the plan is still requested, with a null token, when the token lookup fails.
        withToken(cb, true, new TokenCall() {
            @Override
            public void run(String token) {
                // The country code is read when the request runs, after the token step, not when
                // the method is called.
                getPublicPlan(token, VpcConfigs.getCountryCode(mContext), planId, options, cb);
            }
        });
    }

    public void cancelSubscriptionById(final String planId, final RequestOptions options, final IUnSubscriptionCallback cb) {
        withToken(cb, false, new TokenCall() {
            @Override
            public void run(String token) {
                cancelSubscriptionByPlanId(token, planId, options, cb);
            }
        });
    }

    public void addAppsToSubscription(final String planId, final List<WishApp> apps, final RequestOptions options,
                                      final IAddAppsCallback cb) {
        withToken(cb, false, new TokenCall() {
            @Override
            public void run(String token) {
                // This resolves to the base's five-argument overload, which takes the token first.
                // This method takes four arguments, so it does not call itself.
                addAppsToSubscription(token, planId, apps, options, cb);
            }
        });
    }
}
