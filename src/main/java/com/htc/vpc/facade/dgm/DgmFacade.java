/*
 * Provides a shared DGM facade whose public getUserApps first gets an account token from the
 * AccountFacade and only then asks the superclass for the user's apps. The token goes from the
 * account callback into the private overload, which calls getUserAppsAsync. A null token or a
 * token failure goes to the caller's callback instead, and no request is made.
 */
package com.htc.vpc.facade.dgm;

import android.content.Context;

import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.dgm.AbsDgmFacade;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.IFacade;
import com.htc.vpc.facade.account.AbsGetTokenCallback;
import com.htc.vpc.facade.account.AccountFacade;

public class DgmFacade extends AbsDgmFacade implements IFacade {

    private static final String TAG = DgmFacade.class.getSimpleName();
    private static DgmFacade sFacade;

    /**
     * Synchronized lazy creation, holding only the application context.
     */
    public static synchronized DgmFacade getInstance(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null");
        }

        if (sFacade == null) {
            sFacade = new DgmFacade(context.getApplicationContext());
        }
        return sFacade;
    }

    private DgmFacade(Context context) {
        super(context);
    }

    /**
     * Returns at once; results reach callback only after the token callback fires, and callback
     * must not be null because both failure paths call it directly.
     */
    public void getUserApps(final Context context, final DgmFilter filter, final RequestOptions requestOptions, final IDgmCallback callback) {
        // 0 selects the account facade
        AccountFacade accountFacade = (AccountFacade) FacadeManager.get(context, 0);
        accountFacade.getAccountToken(context, new AbsGetTokenCallback() {
            @Override
            public void onSuccess(String result) {
                if (result != null) {
                    DgmFacade.this.getUserApps(filter, result, requestOptions, callback);
                } else {
                    callback.onFailure(new Throwable("null token"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Reached only from the token callback, and only with a non-null token.
     */
    private void getUserApps(final DgmFilter filter, final String usertoken, final RequestOptions requestOptions, final IDgmCallback callback) {
        super.getUserAppsAsync(filter, usertoken, requestOptions, callback);
    }

    @Override
    public DgmFilter createFilter() {
        return DgmFilter.create();
    }
}
