/*
 * Fetches the user's notification messages and acknowledges them by id. Each call first gets the
 * account token from the account facade, then runs the base's asynchronous request with it. The
 * two calls report a token failure differently: the fetch passes on the raw error, while the
 * acknowledgement wraps it in a FailureResponse. One shared instance is kept on the application
 * context.
 */
package com.htc.vpc.facade.vrpns;

import android.content.Context;

import com.htc.vpc.connect.FailureResponse;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.IFacade;
import com.htc.vpc.facade.account.AbsGetTokenCallback;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.vrpns.AbsVrpnsFacade;

import java.util.List;

/**
 * The app's notification (VRPNS) facade: the user's messages and their acknowledgements.
 */
public class VrpnsFacade extends AbsVrpnsFacade implements IFacade {

    private static VrpnsFacade sInstance;

    public static synchronized VrpnsFacade getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VrpnsFacade(context.getApplicationContext());
        }
        return sInstance;
    }

    private VrpnsFacade(Context context) {
        super(context);
    }

    /**
     * If the token lookup fails, no request is sent and cb receives the error unchanged.
     */
    public void getVrpnsData(Context context, final IVrpnsCallback cb) {
        ((AccountFacade) FacadeManager.get(context, 0)).getAccountToken(context, new AbsGetTokenCallback() {
            @Override
            public void onSuccess(String token) {
                getVrpnsAsync(token, cb);
            }

            @Override
            public void onFailure(Throwable error) {
                cb.onFailure(error);
            }
        });
    }

    /**
     * msgIds is handed to the base unchanged once the token arrives.
     */
    public void setMsgack(Context context, final List<String> msgIds, final IVrpnsMsgackCallback cb) {
        ((AccountFacade) FacadeManager.get(context, 0)).getAccountToken(context, new AbsGetTokenCallback() {
            @Override
            public void onSuccess(String token) {
                setMsgackAsync(token, msgIds, cb);
            }

            @Override
            public void onFailure(Throwable error) {
                // Wrapped because this callback's onFailure takes a FailureResponse rather than a
                // Throwable.
                cb.onFailure(new FailureResponse(error));
            }
        });
    }
}
